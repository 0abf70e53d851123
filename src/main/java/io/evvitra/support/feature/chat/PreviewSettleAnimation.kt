/*
 * Springs a dragged preview back to rest by animating progress from 1 to 0 and writing the scaled
 * starting offset into the shared drag state each frame.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class PreviewSettleAnimation(
    private val start: Offset,
    private val drag: MutableState<Offset>,
) {
    suspend fun run() {
        // For example, with start (40, -20), progress 0.5 sets drag to (20, -10).
        animate(
            initialValue = 1f,
            targetValue = 0f,
            animationSpec = spring(dampingRatio = 0.82f, stiffness = 1500f),
        ) { progress, _ ->
            // Scale the starting drag offset down towards zero.
            drag.value = Offset(start.x * progress, start.y * progress)
        }
    }
}
