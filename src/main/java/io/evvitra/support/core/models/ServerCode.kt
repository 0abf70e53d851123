/*
 * Maps server error strings to enum constants. fromRaw makes an exact, case-sensitive comparison
 * against each raw value and returns null for null or unknown strings.
 */
package io.evvitra.support.core.models

/**
 * Канонические коды ошибок, которые возвращает сервер.
 */
enum class ServerCode(val raw: String) {
    OTP_INVALID("OTP_INVALID"),
    PIN_WRONG("PIN_WRONG"),
    PIN_LOCKED("PIN_LOCKED"),
    PIN_ALREADY_SET("PIN_ALREADY_SET"),
    REFRESH_INVALID("REFRESH_INVALID"),
    REFRESH_LOCKED("REFRESH_LOCKED"),
    DEVICE_REVOKED("DEVICE_REVOKED"),
    RECOVERY_REQUIRED("RECOVERY_REQUIRED"),
    CHALLENGE_INVALID("CHALLENGE_INVALID"),
    CHALLENGE_STALE("CHALLENGE_STALE"),
    ACCOUNT_BLOCKED("ACCOUNT_BLOCKED"),
    RATE_LIMITED("RATE_LIMITED"),
    INSTALLATION_NOT_FOUND("INSTALLATION_NOT_FOUND"),
    /**
     * The raw string here differs from the constant name, so lookups must go through raw, not name
     * or valueOf.
     */
    BIOMETRIC_NOT_ALLOWED("BIOMETRIC_PLATFORM_NOT_ALLOWED");

    companion object {
        fun fromRaw(raw: String?): ServerCode? = entries.firstOrNull { it.raw == raw }
    }
}
