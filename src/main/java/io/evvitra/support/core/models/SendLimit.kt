package io.evvitra.support.core.models

object SendLimit {
    /**
     * Used until the first ack supplies a server limit: 2 sends per 10 seconds.
     */
    val DEFAULT = SendLimitInfo(max = 2, windowMs = 10_000L)

    /** How long to wait for a send ack. */
    const val ACK_TIMEOUT_MS: Long = 10_000L

    /** Unanswered streak above which the advisory is raised. */
    const val UNANSWERED_STREAK_WARN_AFTER: Int = 5
}
