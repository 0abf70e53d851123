/*
 * Shrinks the squeeze scale to 0.95 over a 200 ms tween while pressed.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun squeezeDown(squeezeScale: Animatable<Float, AnimationVector1D>) {
    squeezeScale.animateTo(0.95f, androidx.compose.animation.core.tween(200))
}
