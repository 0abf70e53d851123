package io.evvitra.support.core.models

/**
 * Send-side guard against flooding the support desk.
 *
 * Pure state machine — the clock is injected as `nowMs`, so nothing here
 * waits on a real clock.
 */
class SendGuard {
    /** Absolute epoch-ms the current cooldown ends, or 0 when idle. */
    var untilMs = 0L
        private set

    /** True after a rate-limit notice. Clears when the cooldown expires or a longer non-rejecting cooldown replaces it. */
    var rejected = false
        private set

    /** Last max/windowMs from the server. */
    var limit: SendLimitInfo = SendLimit.DEFAULT
        private set

    /** Non-null once the unanswered streak crosses the warn threshold. */
    var streakWarning: Int? = null
        private set

    /** Seconds left on the cooldown (rounded up); 0 when idle. */
    fun secondsLeft(nowMs: Long): Int {
        if (untilMs <= nowMs) return 0
        // Adding 999 rounds up, so 1 ms left reads as 1 second and 1001 ms as 2.
        return ((untilMs - nowMs + 999) / 1000).toInt()
    }

    fun coolingDown(nowMs: Long): Boolean = secondsLeft(nowMs) > 0

    fun apply(ack: SendMessageAck, nowMs: Long) {
        when (ack) {
            is SendMessageAck.Accepted -> {
                limit = ack.limit
                // A zero cooldown leaves any running cooldown and its rejected flag as they are.
                if (ack.cooldownMs > 0L) startCooldown(ack.cooldownMs, false, nowMs)
                // Strictly greater: a streak of 5 raises nothing, while 6 raises the advisory.
                if (ack.unansweredStreak > SendLimit.UNANSWERED_STREAK_WARN_AFTER) {
                    streakWarning = ack.unansweredStreak
                }
            }
            is SendMessageAck.RateLimited -> {
                limit = ack.limit
                startCooldown(ack.retryAfterMs, true, nowMs)
            }
            is SendMessageAck.Rejected -> Unit
        }
    }

    /** Advance time — expire a finished cooldown and clear the rejected flag. */
    fun expire(nowMs: Long) {
        if (untilMs != 0L && untilMs <= nowMs) {
            untilMs = 0L
            rejected = false
        }
    }

    /** Staff replied — the support streak resets. */
    fun onSupportReply() {
        streakWarning = null
    }

    /** Dismiss the streak advisory. */
    fun dismissStreak() {
        streakWarning = null
    }

    private fun startCooldown(ms: Long, wasRejected: Boolean, nowMs: Long) {
        val end = nowMs + ms
        // A cooldown never shortens: an end at or before the current one is ignored, though a rate
        // limit still marks it rejected.
        if (untilMs >= end) {
            if (wasRejected) rejected = true
            return
        }
        untilMs = end
        rejected = wasRejected
    }
}
