/*
 * Flashes a shared highlight value from 0 up to 1 over 160 ms, then fades it back to 0.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Highlight flash: fade in, then fade out after a delay
internal suspend fun highlightAnimation(
    isHighlighted: Boolean,
    highlight: Animatable<Float, AnimationVector1D>,
) {
    if (!isHighlighted) return
    // Starting from 0 restarts a flash that is already fading.
    highlight.snapTo(0f)
    highlight.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 160),
    )
    // The fade-out waits 350 ms at full strength, so the whole flash lasts about 1160 ms.
    highlight.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 650, delayMillis = 350),
    )
}
