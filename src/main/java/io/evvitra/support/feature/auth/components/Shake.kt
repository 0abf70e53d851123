/*
 * Shakes a composable sideways once each time the trigger value changes, as error feedback. An
 * Animatable holds a horizontal pixel offset that a keyframe animation drives, and the layout
 * modifier applies it at placement, so measured size never changes.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.layout
import kotlin.math.roundToInt

fun Modifier.authShake(trigger: Int): Modifier = composed {
    val offset = remember { Animatable(0f) }
    // A trigger of 0 means no shake has been requested yet.
    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        // Resetting to rest means a new trigger during a running shake restarts from centre.
        offset.snapTo(0f)
        offset.animateTo(
            0f,
            keyframes {
                durationMillis = 300
                // Offsets are pixels alternating left and right with shrinking amplitude, ending
                // back at 0 at 300 ms.
                0f at 0 using EaseOut
                -10f at 55 using EaseInOut
                10f at 110 using EaseInOut
                -7f at 165 using EaseInOut
                7f at 220 using EaseInOut
                -3f at 260 using EaseOut
            },
        )
    }
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            // placeRelative mirrors the offset in right-to-left layouts.
            placeable.placeRelative(offset.value.roundToInt(), 0)
        }
    }
}
