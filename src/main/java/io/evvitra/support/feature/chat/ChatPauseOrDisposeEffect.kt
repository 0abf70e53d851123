/*
 * Cleanup for a resume/pause lifecycle effect: on pause or disposal it stops the chat view model,
 * then pauses any active voice playback.
 */
package io.evvitra.support.feature.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

fun LifecycleResumePauseEffectScope.chatPauseOrDisposeEffect(
    viewModel: ChatViewModel,
): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose {
        viewModel.stop()
        VoicePlaybackBus.pauseActive()
    }
