/*
 * Dispose hook for a DisposableEffect that resets the view model's voice recorder whenever the
 * effect is disposed.
 */
package io.evvitra.support.feature.chat

import androidx.compose.runtime.DisposableEffectResult

/** @suppress Internal bridge callback. */
class VoiceRecorderDisposer(private val viewModel: ChatViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.resetVoiceRecorder()
    }
}
