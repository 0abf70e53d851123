/*
 * Hands the held transcript event to the view model's applyTranscript when run.
 */
package io.evvitra.support.feature.chat

import io.evvitra.support.core.socket.TranscriptEvent

class ChatViewModelStartTranscript(
    private val viewModel: ChatViewModel,
    private val payload: TranscriptEvent,
) {
    suspend fun run() {
        viewModel.applyTranscript(payload)
    }
}
