package io.evvitra.support.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState

/**
 * Glass-style hero graphic: a radial glow behind a tinted circle holding a [DSIcon].
 * Pass [hazeState] to apply [glassSurface] to the circle; otherwise the circle is only clipped.
 * In both cases the circle gets the [fill] background and a [stroke] border.
 * Colors default to the palette's error color.
 */
@Composable
fun GlassHeroIcon(
    icon: DSIcon,
    modifier: Modifier = Modifier,
    tint: Color = LocalPalette.current.error,
    circleSize: Dp = 84.dp,
    iconSize: Dp = 34.dp,
    glowSize: Dp = 120.dp,
    fill: Color = tint.copy(alpha = 0.18f),
    stroke: Color = tint.copy(alpha = 0.35f),
    glow: Color = tint.copy(alpha = 0.22f),
    hazeState: HazeState? = null,
) = GlassHeroIcon(
    vector = icon.vector,
    modifier = modifier,
    tint = tint,
    circleSize = circleSize,
    iconSize = iconSize,
    glowSize = glowSize,
    fill = fill,
    stroke = stroke,
    glow = glow,
    hazeState = hazeState,
)

/**
 * Variant taking a plain [ImageVector]. Identical rendering to the [DSIcon] overload above;
 * the vector is drawn as is, sized by [iconSize].
 */
@Composable
fun GlassHeroIcon(
    vector: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = LocalPalette.current.error,
    circleSize: Dp = 84.dp,
    iconSize: Dp = 34.dp,
    glowSize: Dp = 120.dp,
    fill: Color = tint.copy(alpha = 0.18f),
    stroke: Color = tint.copy(alpha = 0.35f),
    glow: Color = tint.copy(alpha = 0.22f),
    hazeState: HazeState? = null,
) {
    // Both children are centered, so the glow and the circle share a center. Unless the modifier
    // constrains it, the outer box is as large as the bigger of glowSize and circleSize.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Drawn first, so the glow sits behind the circle. The gradient fades to transparent at
        // its edge. With the defaults, the 120dp glow extends 18dp past each side of the 84dp
        // circle.
        Box(
            Modifier
                .size(glowSize)
                .background(Brush.radialGradient(listOf(glow, Color.Transparent))),
        )
        // The shape is applied before background and border, so the fill is painted inside the
        // circle.
        Box(
            modifier = Modifier
                .size(circleSize)
                .then(
                    if (hazeState != null) {
                        Modifier.glassSurface(hazeState, CircleShape)
                    } else {
                        Modifier.clip(CircleShape)
                    },
                )
                .background(fill, CircleShape)
                .border(1.dp, stroke, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With a null description, accessibility services skip the icon. Callers must label
            // the surrounding content themselves.
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = tint,
            )
        }
    }
}
