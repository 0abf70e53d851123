package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Pointer-input handler for the message-bubble tap surface:
 *   - on a long press the bubble fires [androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress]
 *     and reports the current [bubbleBounds] through [onLongPress];
 *   - on press it squeezes/springs the bubble via [squeezePress].
 *
 * [bubbleBounds] is read inside the gesture callback so the latest bounds
 * are reported.
 */
class BubbleTapHandler(
    private val haptic: HapticFeedback,
    private val onLongPress: (Rect) -> Unit,
    private val bubbleBounds: MutableState<Rect>,
    private val scope: CoroutineScope,
    private val squeezeScale: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onPress also runs for a press that becomes a long press. The squeeze therefore plays
        // during the long press too and springs back only on release. bubbleBounds.value is read
        // when the long press fires, so it reports the bounds at that moment.
        detectTapGestures(
            onLongPress = { _ ->
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongPress(bubbleBounds.value)
            },
            onPress = { squeezePress(scope, squeezeScale) },
        )
    }
}
