/*
 * Handles pointer input on one image. A tap passes the image url to its callback. A long press
 * gives haptic feedback and then calls its own callback. Each touch-down also drives the squeeze
 * scale, which is shared with the caller.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

// Tap gesture helper (IMAGE blocks): tap → onImageTap(url), long-press → haptic + onLongPress, press → squeeze
internal class ImageTapPointerInput(
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val squeezeScale: Animatable<Float, AnimationVector1D>,
    private val url: String,
    private val onImageTap: (String) -> Unit,
    private val onLongPress: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The press handler runs on every touch-down, so taps and long presses both squeeze. Once
        // a long press fires, that gesture no longer counts as a tap.
        detectTapGestures(
            onLongPress = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress()
            },
            onTap = { onImageTap(url) },
            onPress = {
                pressSqueezeGesture(scope, squeezeScale)
            }
        )
    }
}
