/*
 * Writes true into the view model's _isClosed value when run.
 */
package io.evvitra.support.feature.chat

class ChatViewModelStartClose(
    private val viewModel: ChatViewModel,
) {
    suspend fun run() {
        viewModel._isClosed.value = true
    }
}
