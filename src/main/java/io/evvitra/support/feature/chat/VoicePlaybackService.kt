/*
 * Creates one controller per composition and updates its client duration on every recomposition.
 * It forwards src only when src changes and disposes the player when the composable leaves.
 */
package io.evvitra.support.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Speeds that cycleRate steps through, starting at normal speed.
 */
val VOICE_RATES = floatArrayOf(1f, 1.5f, 2f)

@Composable
fun rememberVoicePlaybackController(src: String, durationMs: Int): VoicePlaybackController {
    val scope = rememberCoroutineScope()
    val controller = remember { VoicePlaybackController(scope) }
    controller.clientDurationMs = durationMs
    remember(src) {
        controller.updateSrc(src)
        src
    }
    DisposableEffect(controller) {
        onDispose { controller.dispose() }
    }
    return controller
}
