/*
 * Springs the swipe offset back to 0. A damping ratio of 0.7 lets it overshoot slightly before
 * settling.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun swipeResetAnimation(swipeX: Animatable<Float, AnimationVector1D>) {
    swipeX.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
    )
}
