/*
 * Function object that passes a message id to ChatViewModel.requestTranscript.
 */
package io.evvitra.support.feature.chat

/** @suppress Internal bridge callback. */
internal class TranscriptRequestFunction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.requestTranscript(id)
    }
}
