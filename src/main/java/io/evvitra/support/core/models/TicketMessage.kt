/*
 * Describes one support-ticket chat message as decoded from JSON by kotlinx.serialization, with
 * nested types for its body, attached files and the quoted message it replies to. Optional fields
 * carry defaults so absent keys still decode, and computed getters derive the id, staff status and
 * staff-only extras from the raw fields.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TicketMessage(
    val _id: String,
    val senderID: String,
    val chatID: String,
    val nickname: String,
    val role: String,
    val message: Body,
    val voice: VoiceMeta? = null,
    val replyTo: Reply? = null,
    val isCheck: Boolean = false,
    val readByStaff: Boolean? = null,
    val readByUser: Boolean? = null,
    val createdAt: String? = null,
    val deletedAt: String? = null,
    val clientMessageId: String? = null,
    val senderTitle: String? = null,
    val card: JsonElement? = null,
) {
    val id: String get() = _id

    /** Decoded `card`; null for messages not sent by staff. */
    val videoCard: VideoCard? get() = if (isStaff) VideoCard.parse(card) else null

    /** Decoded `senderTitle`; null for messages not sent by staff. */
    val staffTitle: StaffTitle? get() = if (isStaff) StaffTitle.parse(senderTitle) else null

    /** Locally created messages carry a "temp-" id until the server assigns one. */
    val isOptimistic: Boolean get() = _id.startsWith("temp-")

    /**
     * Any role other than exactly "user", including an unknown one, counts as staff; this gates
     * videoCard and staffTitle.
     */
    val isStaff: Boolean get() = role != "user"

    @Serializable
    data class Body(
        val msg: String,
        val sendTime: String? = null,
        val images: List<String>? = null,
        val voice: VoiceReplyMeta? = null,
        val files: List<MessageFile>? = null,
    )

    /**
     * Only path and name are required keys; size and mime fall back to defaults when absent.
     */
    @Serializable
    data class MessageFile(
        val path: String,
        val name: String,
        val size: Long = 0,
        val mime: String = "",
    )

    /**
     * Carries its own Body copy of the quoted message and applies the same staff rule as the outer
     * message.
     */
    @Serializable
    data class Reply(
        val _id: String,
        val nickname: String,
        val role: String,
        val message: Body,
        val senderTitle: String? = null,
    ) {
        val id: String get() = _id
        val isStaff: Boolean get() = role != "user"
        val staffTitle: StaffTitle? get() = if (isStaff) StaffTitle.parse(senderTitle) else null
    }
}
