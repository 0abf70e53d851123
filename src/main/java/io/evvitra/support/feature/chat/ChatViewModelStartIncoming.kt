/*
 * Forwards only the message field of the held payload to handleIncoming.
 */
package io.evvitra.support.feature.chat

class ChatViewModelStartIncoming(
    private val viewModel: ChatViewModel,
    private val payload: ReceiveMessagePayload,
) {
    suspend fun run() {
        viewModel.handleIncoming(payload.message)
    }
}
