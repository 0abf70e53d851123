/*
 * Holds the relative paths of the mobile auth endpoints and the serializable request bodies sent
 * to them. The paths are compile-time string constants, and each body is a small holder of the
 * fields an endpoint expects. RequestOtp can only be built through its companion invoke, so every
 * instance carries a normalized email. VerifyOtp and PinAndBind add a fixed platform field outside
 * their constructors.
 */
package io.evvitra.support.core.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Mobile auth endpoint paths and their request bodies.
 */
@OptIn(ExperimentalSerializationApi::class)
object MobileAuthApi {
    const val requestOtp = "/api/auth/mobile/request-otp"
    const val verifyOtp = "/api/auth/mobile/verify-otp"
    const val setupPinAndBind = "/api/auth/mobile/setup-pin-and-bind"
    const val verifyPinAndBind = "/api/auth/mobile/verify-pin-and-bind"
    const val forgotPin = "/api/auth/mobile/forgot-pin"
    const val unlockChallenge = "/api/auth/mobile/unlock/challenge"
    const val unlockComplete = "/api/auth/mobile/unlock/complete"
    const val unlockBiometric = "/api/auth/mobile/unlock/biometric"
    const val biometricEnable = "/api/auth/mobile/biometric/enable"
    const val revokeInstallation = "/api/auth/mobile/revoke-installation"
    const val deleteAccountRequest = "/api/auth/mobile/delete-account/request"
    const val deleteAccountConfirm = "/api/auth/mobile/delete-account/confirm"

    @Serializable
    class RequestOtp private constructor(val email: String, val installationId: String) {
        companion object {
            // Email is trimmed and lowercased before it is sent.
            operator fun invoke(email: String, installationId: String) = RequestOtp(
                email = email.trim().lowercase(),
                installationId = installationId
            )
        }
    }

    /**
     * platform is declared in the class body, so callers cannot set it, and equals, copy and
     * componentN ignore it.
     */
    @Serializable
    data class VerifyOtp(
        val email: String,
        val code: String,
        val installationId: String
    ) {
        // Always sent, even at its default.
        @EncodeDefault
        val platform: String = "android"
    }

    /**
     * As in VerifyOtp, platform sits outside the constructor and is left out of equality and copy.
     */
    @Serializable
    data class PinAndBind(
        val sessionToken: String,
        val mode: String?,
        val pin: String,
        val installationId: String,
        val biometricRequested: Boolean,
    ) {
        // Always sent, even at its default.
        @EncodeDefault
        val platform: String = "android"
    }

    @Serializable
    data class InstallationOnly(val installationId: String)

    @Serializable
    data class UnlockComplete(val challengeId: String, val pin: String, val installationId: String)

    @Serializable
    data class BiometricUnlock(val installationId: String, val refreshToken: String)

    @Serializable
    data class DeleteAccountConfirm(val installationId: String, val code: String)
}
