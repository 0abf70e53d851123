/*
 * Decoded token reply; a missing refreshToken decodes as null.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokensResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val user: AuthUserLite,
)
