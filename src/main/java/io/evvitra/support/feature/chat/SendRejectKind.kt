/*
 * Two reasons a send can be rejected, held in SendLimitUi.rejected.
 */
package io.evvitra.support.feature.chat

enum class SendRejectKind { RETURNED, VOICE_RETRY }
