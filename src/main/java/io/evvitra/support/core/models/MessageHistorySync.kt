/*
 * Reconciles a fetched message history with local changes made while that fetch was running. begin
 * records the ids of non-optimistic messages and the current revision. remember and forget track
 * per-message changes under a rising revision. reconcile rejects stale requests, reports ids the
 * fetch no longer returns, and overlays or appends newer changes before clearing them.
 */
package io.evvitra.support.core.models

class MessageHistorySync {
  class Request(
    internal val id: Long,
    internal val revision: Long,
    internal val knownIds: Set<String>
  )

  data class Snapshot(
    val messages: List<TicketMessage>,
    val missingIds: Set<String>
  )

  private data class Change(
    val revision: Long,
    val message: TicketMessage
  )

  private var requestId = 0L
  private var revision = 0L
  private val changes = mutableMapOf<String, Change>()

  fun begin(current: List<TicketMessage>): Request {
    requestId += 1L
    return Request(requestId, revision, current.filterNot(TicketMessage::isOptimistic).map(TicketMessage::_id).toSet())
  }

  fun isLatest(request: Request): Boolean = request.id == requestId

  fun invalidateRequests() {
    // Bumping the counter makes every outstanding Request fail isLatest, so its reconcile returns
    // null.
    requestId += 1L
  }

  fun remember(message: TicketMessage) {
    revision += 1L
    changes[message._id] = Change(revision, message)
  }

  fun forget(id: String) {
    changes.remove(id)
  }

  /**
   * Merges the fetched history with changes remembered after [request] began.
   * Returns null when a newer request has started since.
   */
  fun reconcile(
    history: List<TicketMessage>,
    request: Request
  ): Snapshot? {
    if (!isLatest(request)) return null
    val historyIds = history.map(TicketMessage::_id).toSet()
    // These are ids known at begin but absent from the fetch; for example, known {a,b} and history
    // {a} gives {b}.
    val missingIds = request.knownIds - historyIds
    val historyClientIds = history.mapNotNull(TicketMessage::clientMessageId).toSet()
    val newer = changes.values
      .filter {
        // Keeps only changes made after begin, skipping removed ids and messages whose id a
        // fetched message reports as its clientMessageId.
        it.revision > request.revision &&
          it.message._id !in missingIds &&
          it.message._id !in historyClientIds
      }
      .sortedBy(Change::revision)
    val newestByID = newer.associate { it.message._id to it.message }

    val merged = history.map { fetched -> newestByID[fetched._id] ?: fetched }
    val additions = newer.filter { it.message._id !in historyIds }.map(Change::message)
    // Every remembered change is consumed here, including ones the filter dropped.
    changes.clear()
    return Snapshot(merged + additions, missingIds)
  }
}
