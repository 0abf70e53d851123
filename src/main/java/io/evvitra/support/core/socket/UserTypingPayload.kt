/*
 * Serializable payload of a ticket id and text, both required with no defaults.
 */
package io.evvitra.support.core.socket

import kotlinx.serialization.Serializable

@Serializable
data class UserTypingPayload(val ticketId: String, val text: String)
