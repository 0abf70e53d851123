/*
 * Renders the header above the create-ticket form: a pulsing radial glow with a floating accent
 * circle and pen icon on top, followed by a title and a centered subtitle. One infinite transition
 * drives a single float, breathe, which eases from 0 to 1 and back. The glow's fade and scale and
 * the circle's vertical drift all read that value inside graphicsLayer blocks, so the two layers
 * move in step. Every color comes from the palette supplied by LocalPalette.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

/**
 * Centered pencil hero above the create-ticket form — accent-soft circle glow
 * with a breathing halo, title + subtitle.
 */
@Composable
fun CreateTicketHero(modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val transition = rememberInfiniteTransition(label = "hero-breathe")
    // Each tween leg lasts 2400 ms, and Reverse replays it backwards, so one full swell-and-shrink
    // cycle takes 4800 ms.
    val breathe by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2400, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathe",
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Center alignment stacks both children on the same center point, so the 94 dp circle sits
        // in the middle of the 150 dp glow, which is drawn first and so lies behind it.
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(150.dp)
                    .graphicsLayer {
                        // Opacity runs from 0.5 at breathe 0 to 1.0 at breathe 1; breathe 0.5
                        // gives 0.75.
                        alpha = 0.5f + breathe * 0.5f
                        // Scale runs from 0.9 to 1.1, so the glow spans 135 dp to 165 dp and is
                        // exactly 150 dp at breathe 0.5.
                        val s = 0.9f + breathe * 0.2f
                        scaleX = s
                        scaleY = s
                    }
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                palette.accent.copy(alpha = 0.30f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            Box(
                modifier = Modifier
                    .graphicsLayer {
                        // The offset runs from -4 dp to +4 dp; breathe 0.25 gives -2 dp, slightly
                        // up. The layer comes before size and clip, so the fill, border and icon
                        // all move together.
                        translationY = ((breathe * 8f - 4f).dp).toPx()
                    }
                    .size(94.dp)
                    .clip(CircleShape)
                    .background(palette.accent.copy(alpha = 0.18f))
                    .border(1.dp, palette.accent.copy(alpha = 0.30f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 36 dp icon is centered by the circle's contentAlignment.
                DSIconView(
                    icon = DSIcon.SquarePen,
                    size = 36.dp,
                    tint = palette.accent,
                )
            }
        }
        Spacer(Modifier.height(Spacing.lg))
        Text(
            stringResource(R.string.tickets_create_header_title),
            color = palette.textPrimary,
            style = DSFont.screenTitle,
        )
        Spacer(Modifier.height(Spacing.xs))
        Text(
            stringResource(R.string.tickets_create_hero_subtitle),
            color = palette.textSecondary,
            textAlign = TextAlign.Center,
            style = DSFont.body,
        )
    }
}
