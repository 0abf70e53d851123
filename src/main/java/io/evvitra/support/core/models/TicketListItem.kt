/*
 * One row of the user's ticket list as decoded by kotlinx.serialization. Fields with defaults may
 * be missing from the JSON, while _id and status must be present.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

/** Строка списка «Мои тикеты» (GET /api/tickets/my). */
@Serializable
data class TicketListItem(
    val _id: String,
    val issue: String? = null,
    val status: String,
    val isActive: Boolean = true,
    val unreadCount: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val lastMessage: LastMessage? = null,
) {
    /**
     * msg and role have no default, so a lastMessage object without either one fails to decode.
     */
    @Serializable
    data class LastMessage(
        val msg: String,
        val sendTime: String? = null,
        val role: String,
        val images: List<String>? = null,
        val hasVoice: Boolean = false,
        val hasFiles: Boolean = false,
        val _id: String? = null,
    )
}
