/*
 * Serializable payload for a deleted ticket message, optionally carrying its client message id.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

@Serializable
data class MessageDeletedEvent(
  val ticketId: String,
  val messageId: String,
  val deletedAt: String,
  val clientMessageId: String? = null
)
