/*
 * Serializable lightweight user record, exposing the underscore-prefixed _id through a plain id
 * property.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthUserLite(
    val _id: String,
    val email: String,
    val nickname: String,
    val role: String,
    val activeTicket: String? = null
) {
    /**
     * Read-only alias that always returns _id.
     */
    val id: String
        get() = _id
}
