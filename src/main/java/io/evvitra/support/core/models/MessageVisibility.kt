/*
 * Keeps a per-ticket set of hidden ids, fed by deletion events and deletedAt flags. It uses that
 * set to drop deleted messages and to strip replies that quote them. Every public method is
 * synchronized on the instance.
 */
package io.evvitra.support.core.models

/**
 * Tracks deleted message ids per ticket and filters them out of message lists.
 */
class MessageVisibility {
  /**
   * Maps a ticket id to its hidden message ids; entries only grow until clear.
   */
  private val deleted = mutableMapOf<String, MutableSet<String>>()

  @Synchronized
  fun record(event: MessageDeletedEvent) {
    // Hides both the server id and the client id, so a message stored under either one is
    // filtered.
    hide(event.ticketId, setOf(event.messageId) + listOfNotNull(event.clientMessageId))
  }

  @Synchronized
  fun hide(
    ticketId: String,
    messageIds: Set<String>
  ) {
    deleted.getOrPut(ticketId) { mutableSetOf() } += messageIds
  }

  @Synchronized
  fun isDeleted(
    ticketId: String,
    messageId: String
  ): Boolean = deleted[ticketId]?.contains(messageId) == true

  @Synchronized
  fun visible(original: TicketMessage): TicketMessage? {
    if (original.deletedAt != null || isDeleted(original.chatID, original._id)) return null
    val reply = original.replyTo
    return if (reply != null && isDeleted(original.chatID, reply._id)) {
      // Never render stale quote text whose source message no longer exists.
      original.copy(replyTo = null)
    } else {
      original
    }
  }

  @Synchronized
  fun visible(
    messages: List<TicketMessage>,
    ticketId: String
  ): List<TicketMessage> {
    // Deleted messages are recorded before filtering, so replies in the same list that quote them
    // lose their quote.
    messages
      .filter { it.chatID == ticketId && it.deletedAt != null }
      .forEach { hide(ticketId, setOf(it._id)) }
    // Messages belonging to other tickets are dropped entirely.
    return messages.filter { it.chatID == ticketId }.mapNotNull(::visible)
  }

  @Synchronized
  fun clear() {
    deleted.clear()
  }
}
