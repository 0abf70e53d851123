/*
 * Immutable send-limit state for the chat UI; the defaults mean no cooldown, no rejection, the
 * default limit and no streak warning.
 */
package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.SendLimit
import io.evvitra.support.core.models.SendLimitInfo

data class SendLimitUi(
    val cooldownSeconds: Int = 0,
    val rejected: SendRejectKind? = null,
    val limit: SendLimitInfo = SendLimit.DEFAULT,
    val streakWarning: Int? = null,
)
