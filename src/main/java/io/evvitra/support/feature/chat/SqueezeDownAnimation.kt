/*
 * Tweens the squeeze scale over 200 ms to 0.94, a 6% shrink, starting from its current value.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Helper na press-squeeze: shrink to 0.94
internal suspend fun squeezeDownAnimation(squeezeScale: Animatable<Float, AnimationVector1D>) {
    squeezeScale.animateTo(
        targetValue = 0.94f,
        animationSpec = tween(durationMillis = 200),
    )
}
