/*
 * Serializable wrapper that carries one received TicketMessage under the field message.
 */
package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.TicketMessage
import kotlinx.serialization.Serializable

@Serializable
data class ReceiveMessagePayload(val message: TicketMessage)
