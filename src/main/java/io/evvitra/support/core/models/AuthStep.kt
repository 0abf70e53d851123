/*
 * Lists the sign-in stages, from email and one-time code through PIN setup, verification, reset
 * and unlock, to authenticated.
 */
package io.evvitra.support.core.models

sealed interface AuthStep {
    data object Initializing : AuthStep
    data object NeedsEmail : AuthStep
    data object NeedsOtp : AuthStep
    data object NeedsPinSetup : AuthStep
    data object NeedsPinVerify : AuthStep
    data object NeedsPinReset : AuthStep
    data class NeedsUnlock(val biometricEnabled: Boolean) : AuthStep
    data object Authenticated : AuthStep
}
