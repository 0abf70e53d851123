/*
 * Sealed exceptions for the four ways a biometric unlock can stop, each carrying a fixed short
 * message code.
 */
package io.evvitra.support.core.auth

/** Reasons a biometric unlock cannot complete. */
sealed class BiometricUnlockUnavailable(message: String) : Exception(message) {
    class Cancelled : BiometricUnlockUnavailable("cancelled")
    class NoActivity : BiometricUnlockUnavailable("no_activity")
    class NoRefresh : BiometricUnlockUnavailable("no_refresh")
    class ServerRejected : BiometricUnlockUnavailable("server_rejected")
}
