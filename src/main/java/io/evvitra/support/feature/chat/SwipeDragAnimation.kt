/*
 * Moves the swipe offset by a drag delta at once, with no animation, and limits it to leftward
 * values.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceIn

// Swipe drag: shift by delta, clamped to [-maxSwipePx, 0]
internal suspend fun swipeDragAnimation(
    swipeX: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxSwipePx: Float,
) {
    // For example, value -30 plus delta -100 with max 80 clamps to -80.
    val newOffset = (swipeX.value + delta).coerceIn(-maxSwipePx, 0f)
    swipeX.snapTo(newOffset)
}
