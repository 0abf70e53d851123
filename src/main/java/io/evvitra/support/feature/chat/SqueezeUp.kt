/*
 * Springs the squeeze scale back to rest at 1, with damping 0.56 and stiffness 180.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun squeezeUp(squeezeScale: Animatable<Float, AnimationVector1D>) {
    squeezeScale.animateTo(1f, androidx.compose.animation.core.spring(0.56f, 180f))
}
