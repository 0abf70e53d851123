/*
 * Calls load on the held view model each time run is called.
 */
package io.evvitra.support.feature.chat

class ChatViewModelStartLoader(
    private val viewModel: ChatViewModel,
) {
    suspend fun run() {
        viewModel.load()
    }
}
