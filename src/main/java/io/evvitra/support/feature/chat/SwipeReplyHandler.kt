package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pointer-input handler for the message-bubble swipe-to-reply drag.
 * Each horizontal drag step is consumed and applied to [swipeX] (bounded by
 * [maxSwipePx]); on drag end, if the negated value reached [triggerPx] we fire
 * haptics + [onReply]; no matter the outcome we kick off [animateSwipeBack]
 * so the bubble returns to rest.
 */
class SwipeReplyHandler(
    private val swipeX: Animatable<Float, AnimationVector1D>,
    private val triggerPx: Float,
    private val haptic: HapticFeedback,
    private val onReply: () -> Unit,
    private val scope: CoroutineScope,
    private val maxSwipePx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The reply check negates swipeX, so it fires only when swipeX is at or below -triggerPx
        // at release. Each drag step launches its own coroutine on scope rather than suspending
        // the gesture loop.
        detectHorizontalDragGestures(
            onDragEnd = {
                if (-swipeX.value >= triggerPx) {
                    // The haptic and onReply run at most once per drag, only at release and never
                    // mid-drag. The swipe-back below is launched whether or not the reply fired.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onReply()
                }
                scope.launch { swipeResetAnimation(swipeX) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                scope.launch { swipeDragAnimation(swipeX, dragAmount, maxSwipePx) }
            },
        )
    }
}
