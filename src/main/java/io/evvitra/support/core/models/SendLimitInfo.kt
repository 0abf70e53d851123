package io.evvitra.support.core.models

/** Per-window send budget (max sends / window length). */
data class SendLimitInfo(val max: Int, val windowMs: Long)
