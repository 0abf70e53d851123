/*
 * Runs one press: shrink on touch down, then spring back on release or cancel.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.launch

internal suspend fun androidx.compose.foundation.gestures.PressGestureScope.squeezePress(
    scope: kotlinx.coroutines.CoroutineScope,
    squeezeScale: Animatable<Float, AnimationVector1D>,
) {
    // Launched, not awaited, so the release wait starts at once.
    scope.launch { squeezeDown(squeezeScale) }
    tryAwaitRelease()
    scope.launch { squeezeUp(squeezeScale) }
}
