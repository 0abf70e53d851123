package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

/**
 * Server detail for an existing support chat.
 * A chat counts as closed when its status is [CLOSED_STATUS] or it is no longer active.
 */
@Serializable
data class TicketDetail(
    val _id: String,
    val issue: String,
    val status: String,
    val isActive: Boolean,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * An inactive chat counts as closed whatever its status says, and the status must equal
     * CLOSED_STATUS exactly.
     */
    val isClosed: Boolean
        get() = status == CLOSED_STATUS || !isActive

    companion object {
        const val CLOSED_STATUS: String = "Закрыт"
    }
}
