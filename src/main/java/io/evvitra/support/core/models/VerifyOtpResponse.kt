package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

/** Ответ verify-otp: временная сессия для шага PIN и что с ней делать дальше. */
@Serializable
data class VerifyOtpResponse(
    val sessionToken: String,
    val action: OtpAction,
    val user: AuthUserLite,
)
