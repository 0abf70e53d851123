package io.evvitra.support.core.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Paths of the push notification endpoints and their request bodies.
 */
object PushApi {
    const val registerToken = "/api/push/register-token"
    const val deleteToken = "/api/push/token"
    const val status = "/api/push/status"
    const val notifications = "/api/push/notifications"
    const val readAll = "/api/push/notifications/read-all"
    /**
     * The id goes into the path unencoded, so it must be a single segment without slashes.
     */
    fun markRead(id: String) = "/api/push/notifications/$id/read"

    @Serializable
    data class RegisterBody(val token: String, val deviceId: String) {
        // Always written to the payload, even when left at its default.
        @OptIn(ExperimentalSerializationApi::class)
        @EncodeDefault
        val platform: String = "android"
    }

    /**
     * Carries only the device id, unlike RegisterBody, which also sends the token.
     */
    @Serializable
    data class DeleteBody(val deviceId: String)
}
