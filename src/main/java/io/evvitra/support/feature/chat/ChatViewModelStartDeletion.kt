/*
 * Passes the held message-deleted event to the view model's applyDeletion when run.
 */
package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.MessageDeletedEvent

class ChatViewModelStartDeletion(
    private val viewModel: ChatViewModel,
    private val payload: MessageDeletedEvent,
) {
    suspend fun run() {
        viewModel.applyDeletion(payload)
    }
}
