/*
 * Kotlinx-serializable body with one required ticketId string; decoding input that lacks this
 * field fails.
 */
package io.evvitra.support.core.socket

import kotlinx.serialization.Serializable

@Serializable
data class TicketClosedPayload(
    val ticketId: String,
)
