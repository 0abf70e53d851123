/*
 * Shrinks the scale while a press is held and springs it back when the press ends.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.pressSqueezeGesture(
    scope: CoroutineScope,
    squeezeScale: Animatable<Float, AnimationVector1D>,
) {
    scope.launch { squeezeDownAnimation(squeezeScale) }
    // Suspends until the finger lifts or the press is cancelled. In both cases the scale springs
    // back.
    tryAwaitRelease()
    scope.launch { squeezeUpAnimation(squeezeScale) }
}
