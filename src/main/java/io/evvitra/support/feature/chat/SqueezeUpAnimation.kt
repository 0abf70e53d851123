/*
 * Springs the squeeze scale back to 1. A damping ratio of 0.56 is below 1, so it overshoots before
 * settling.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun squeezeUpAnimation(squeezeScale: Animatable<Float, AnimationVector1D>) {
    squeezeScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.56f,
            stiffness = 180f,
        ),
    )
}
