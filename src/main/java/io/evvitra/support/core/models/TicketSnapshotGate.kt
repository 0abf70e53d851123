package io.evvitra.support.core.models

/**
 * Protects snapshots from overlapping responses.
 *
 * A request may update state only when it is still the active request, and when no local
 * update invalidated the state after it started.
 */
class TicketSnapshotGate {
    private var requestId: Long = 0
    private var revision: Long = 0

    class Request internal constructor(
        internal val id: Long,
        internal val revision: Long,
    )

    /**
     * Each begin makes every earlier request fail isLatest.
     */
    fun begin(): Request {
        requestId += 1
        return Request(requestId, revision)
    }

    /** Marks the current local state as newer than any request that is already running. */
    fun invalidate() {
        revision += 1
    }

    /** Rejects the current request without changing the revision. */
    fun cancel() {
        // Every request owns a unique id. Incrementing the current id changes only that request.
        requestId += 1
    }

    fun isLatest(request: Request): Boolean = request.id == requestId

    /**
     * A request that is still the latest fails here once invalidate runs after begin. For example,
     * it began at revision 2 and invalidate moved it to 3.
     */
    fun isCurrent(request: Request): Boolean = isLatest(request) && request.revision == revision
}
