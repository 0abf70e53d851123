/*
 * Defines a serializable user notification model whose kind and source enums are encoded as the
 * lowercase names in their SerialName annotations.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Уведомление пользователя; `data` — необязательные дополнительные поля.
 */
@Serializable
data class UserNotification(
    val id: String,
    val title: String,
    val body: String,
    val data: Map<String, String>? = null,
    val type: Kind,
    val source: Source,
    val isRead: Boolean,
    val createdAt: String,
) {
    /**
     * Each constant is written and read as its SerialName string, such as push, not as its Kotlin
     * name.
     */
    @Serializable
    enum class Kind {
        @SerialName("push")   PUSH,
        @SerialName("system") SYSTEM,
        @SerialName("ticket") TICKET,
    }

    /**
     * Shares the wire name system with Kind, but the two enums decode separately.
     */
    @Serializable
    enum class Source {
        @SerialName("campaign") CAMPAIGN,
        @SerialName("auto")     AUTO,
        @SerialName("system")   SYSTEM,
    }
}
