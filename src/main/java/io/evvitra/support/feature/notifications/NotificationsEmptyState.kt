/*
 * Shows the notifications empty state: a centered column whose items fade and slide up one after
 * another when the screen first appears, above a bell badge that pulses and bobs without end.
 * NotificationsEmptyState owns two clocks. A one-shot appeared flag drives each StaggerItem's
 * entrance, and an infinite breathe value in 0..1 is passed down to Hero. TitleBlock draws a
 * localized title and description in the palette's primary and secondary text colors.
 */
package io.evvitra.support.feature.notifications

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

@Composable
fun NotificationsEmptyState(modifier: Modifier = Modifier) {
    // appeared starts false, so the first frame draws every item at progress 0. Flipping it inside
    // LaunchedEffect after composition is what starts the entrance tweens, and the Unit key makes
    // that happen only once per entry into composition.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }

    val transition = rememberInfiniteTransition("notif-empty-breathe")
    // breathe runs from 0 to 1 over 2400 ms and then back again. The Reverse mode means it never
    // jumps, so one full pulse takes 4800 ms.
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
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Index 0 starts its entrance at once, while index 1 waits 80 ms, which gives the
        // staggered look.
        StaggerItem(index = 0, appeared = appeared) { Hero(breathe) }
        StaggerItem(index = 1, appeared = appeared, content = ComposableSingletonsNotificationsEmptyStateKt.titleBlockContent)
    }
}

@Composable
private fun Hero(progress: Float) {
    val p = LocalPalette.current
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(150.dp)
                .graphicsLayer {
                    // At progress 0 the glow sits at alpha 0.5 and scale 0.9, and at 1 it reaches
                    // alpha 1.0 and scale 1.1. At 0.5 it is alpha 0.75 and scale 1.0.
                    alpha = 0.5f + progress * 0.5f
                    scaleX = 0.9f + progress * 0.2f
                    scaleY = 0.9f + progress * 0.2f
                }
                .background(
                    Brush.radialGradient(
                        listOf(
                            p.accent.copy(alpha = 0.30f),
                            Color.Transparent,
                        )
                    )
                )
        )
        // The badge's offset maps progress onto -4..+4 dp. It is converted to pixels inside
        // graphicsLayer so the distance follows screen density. It is applied before size and
        // clip, so the whole circle moves with its border.
        Box(
            modifier = Modifier
                .graphicsLayer { translationY = ((progress * 8f - 4f).dp).toPx() }
                .size(94.dp)
                .clip(CircleShape)
                .background(p.accent.copy(alpha = 0.16f))
                .border(1.dp, p.accent.copy(alpha = 0.30f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(icon = DSIcon.Bell, size = 34.dp, tint = p.accent)
        }
    }
}

@Composable
internal fun TitleBlock() {
    val p = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(R.string.notifications_empty_title),
            color = p.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.notifications_empty_description),
            style = DSFont.body,
            color = p.textSecondary,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun StaggerItem(
    index: Int,
    appeared: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The target changes only once, from 0 to 1. The delay is index times 80 ms, so each item
    // finishes at 450 + index*80 ms: 450 ms for index 0 and 530 ms for index 1.
    val progress by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(450, delayMillis = index * 80, easing = FastOutSlowInEasing),
        label = "stagger-$index",
    )
    Box(
        modifier = modifier.graphicsLayer {
            this.alpha = progress
            // At progress 0 the item is invisible and 16 dp below its place, and at 1 it rests in
            // position. Both are layer properties, so the item's layout slot never moves.
            this.translationY = (1f - progress) * 16.dp.toPx()
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
