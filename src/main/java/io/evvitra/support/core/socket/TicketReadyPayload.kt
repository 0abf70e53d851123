/*
 * Serializable holder of a single ticketId string, which must be present in the decoded input.
 */
package io.evvitra.support.core.socket

import kotlinx.serialization.Serializable

@Serializable
data class TicketReadyPayload(
    val ticketId: String,
)
