package io.evvitra.support.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState

/**
 * Glass surface: clipped to [shape], filled with a translucent tint (the palette's surfaceOverlay
 * when none is given) and outlined by a 1 dp border (strokeOverlay when none is given). The haze
 * stand-in blurs nothing, so the state is taken and not drawn from.
 *
 * The screens name the state `hazeState` or `state`, the tint `tint` or `tintColor`, and the border
 * `borderColor`, `border`, `stroke` or `strokeColor`: each later name defaults to the one before
 * it, and the last of each is the one used.
 */
@Suppress("UNUSED_PARAMETER")
fun Modifier.glassSurface(
    hazeState: HazeState? = null,
    shape: Shape = RectangleShape,
    tint: Color? = null,
    borderColor: Color? = null,
    state: HazeState? = hazeState,
    tintColor: Color? = tint,
    border: Color? = borderColor,
    stroke: Color? = border,
    strokeColor: Color? = stroke,
): Modifier = composed {
    val palette = LocalPalette.current
    Modifier
        .clip(shape)
        .background(tintColor ?: palette.surfaceOverlay, shape)
        .border(1.dp, strokeColor ?: palette.strokeOverlay, shape)
}
