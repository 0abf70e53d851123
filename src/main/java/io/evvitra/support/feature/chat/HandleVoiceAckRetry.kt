package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.SendMessageAck
import kotlinx.coroutines.delay

/** Waits out a rate-limit retry-after, then optimistically resends if still pending. */
internal suspend fun handleVoiceAckRetry(
    ack: SendMessageAck,
    model: ChatViewModel,
    tempId: String,
    resend: () -> Unit,
) {
    // Caller must pass a RateLimited ack or the cast throws; retryAfterMs 1000 waits 1300 ms.
    delay((ack as SendMessageAck.RateLimited).retryAfterMs + 300L)
    if (model.pendingOptimisticIds.contains(tempId)) resend()
}
