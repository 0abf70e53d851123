/*
 * Holds the ticket endpoint paths, builds the per-ticket paths by putting the id into the path,
 * and defines the serializable request and response bodies for those endpoints.
 */
package io.evvitra.support.core.network

import kotlinx.serialization.Serializable

object TicketsApi {
    const val my = "/api/tickets/my"
    const val archive = "/api/tickets/my/archive"
    const val create = "/api/tickets/create"
    const val purchaseOptions = "/api/tickets/purchase-options"
    fun detail(id: String) = "/api/tickets/my/$id"
    fun messages(id: String) = "/api/tickets/$id/messages"
    fun close(id: String) = "/api/tickets/$id/close"
    fun read(id: String) = "/api/tickets/$id/read"

    /**
     * issue and purchaseId both default to null, so only message must be given.
     */
    @Serializable
    data class CreateBody(
        val issue: String? = null,
        val purchaseId: String? = null,
        val message: String,
    )

    @Serializable
    data class CreateResponse(
        val ticket: CreatedTicket,
    ) {
        /**
         * Only createIssue has a default, so a response that lacks _id, issue, status or isActive
         * fails to decode.
         */
        @Serializable
        data class CreatedTicket(
            val _id: String,
            val issue: String,
            val status: String,
            val isActive: Boolean,
            val createIssue: String? = null,
        )
    }

    /**
     * Every field has a default, so a response that lacks status or purchases still decodes, as
     * "unavailable" with an empty list.
     */
    @Serializable
    data class PurchaseOptionsResponse(
        val status: String = "unavailable",
        val purchases: List<PurchaseOptionDto> = emptyList(),
    )

    @Serializable
    data class PurchaseOptionDto(
        val id: String = "",
        val productName: String = "",
        val offerLabel: String? = null,
        val createdAt: String? = null,
    )

    /**
     * A body that holds a single message id, upToMessageId.
     */
    @Serializable
    data class ReadBody(val upToMessageId: String)
}
