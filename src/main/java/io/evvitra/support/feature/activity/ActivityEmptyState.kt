/*
 * Builds a centered empty state for the activity feature: a pulsing archive icon above a title
 * block, with each part fading and sliding in one after the other. ActivityEmptyState owns two
 * animation drivers and hands them down. A one-shot appeared flag feeds StaggerItem, which turns
 * it into a delayed entrance for each index. An endlessly reversing breathe value feeds Hero,
 * which turns it into glow and bobbing transforms. TitleBlock draws the localized title and
 * description in palette colors.
 */
package io.evvitra.support.feature.activity

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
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
fun ActivityEmptyState(modifier: Modifier = Modifier) {
    // appeared starts false, so the first frame composes with an entrance target of 0. The effect
    // runs after that composition and flips the flag, so animateFloatAsState in StaggerItem
    // animates from 0 to 1 rather than starting at rest. Because it is keyed on Unit, it fires
    // once each time the screen enters composition.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }

    val infinite = rememberInfiniteTransition(label = "activity-empty-breathe")
    // breathe rises from 0 to 1 over 2400 ms and then reverses, so one full pulse takes 4800 ms.
    val breathe by infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = EaseInOut),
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
        StaggerItem(index = 0, appeared = appeared) { Hero(breathe = breathe) }
        // This slot uses index 1, so its entrance starts 80 ms after the hero's.
        StaggerItem(index = 1, appeared = appeared, content = ComposableSingletonsActivityEmptyStateKt.titleBlockContent)
    }
}

@Composable
private fun Hero(breathe: Float) {
    val p = LocalPalette.current
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(150.dp)
                .graphicsLayer {
                    // The glow's alpha runs from 0.5 at breathe 0 to 1.0 at breathe 1, and its
                    // scale runs from 0.9 to 1.1. At breathe 0.5 it sits at alpha 0.75 and scale
                    // 1.0.
                    alpha = 0.5f + breathe * 0.5f
                    val s = 0.9f + breathe * 0.2f
                    scaleX = s; scaleY = s
                }
                .background(Brush.radialGradient(listOf(p.accent.copy(alpha = 0.30f), Color.Transparent))),
        )
        Box(
            modifier = Modifier
                .graphicsLayer { translationY = (breathe * 8f - 4f).dp.toPx() }
                .size(94.dp)
                .clip(CircleShape)
                .background(p.accent.copy(alpha = 0.16f))
                .border(1.dp, p.accent.copy(alpha = 0.30f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(DSIcon.Archive, size = 34.dp, tint = p.accent)
        }
    }
}

@Composable
internal fun TitleBlock() {
    val p = LocalPalette.current
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.activity_empty_title),
            color = p.textPrimary,
            fontSize = 22.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(R.string.activity_empty_description),
            color = p.textSecondary,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
            style = DSFont.body,
        )
    }
}

@Composable
private fun StaggerItem(index: Int, appeared: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The delay grows by 80 ms per index and each animation lasts 450 ms, so index 0 finishes at
    // 450 ms and index 1 at 530 ms. The target changes only when appeared flips, so after the
    // entrance the items stay at rest.
    val t by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(450, delayMillis = index * 80, easing = FastOutSlowInEasing),
        label = "stagger-$index",
    )
    Box(
        modifier = modifier.graphicsLayer {
            // At t = 0 the item is fully transparent and 16 dp below its slot; at t = 0.5 it is
            // half transparent and 8 dp below. These transforms happen in graphicsLayer, so
            // sibling spacing stays fixed during the entrance.
            alpha = t; translationY = (1 - t) * 16.dp.toPx()
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
