/*
 * Renders the empty state of the tickets list as a hero icon, a title block, a card of four tips
 * and a create button that invokes onCreate. TicketsEmptyState owns two animation sources: a
 * one-shot appeared flag set after the first composition, and an endless breathe value swinging
 * between 0 and 1. The flag goes to every StaggerItem wrapper, which fades and slides its block in
 * with a delay taken from its index. The breathe value drives only the Hero's halo and icon bob.
 * Colors come from LocalPalette and texts from string resources.
 */
package io.evvitra.support.feature.tickets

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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import io.evvitra.support.core.designsystem.PrimaryButton
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

@Composable
fun TicketsEmptyState(
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list order is the display order in TipsCard; each entry pairs an icon with a string
    // resource id that is resolved only when the card renders.
    val tips = listOf(
        EmptyTip(DSIcon.AlignLeft, R.string.tickets_empty_tip1),
        EmptyTip(DSIcon.Message, R.string.tickets_empty_tip2),
        EmptyTip(DSIcon.Photo, R.string.tickets_empty_tip3),
        EmptyTip(DSIcon.Zap, R.string.tickets_empty_tip4),
    )

    // appeared starts false so the first frame draws every block transparent and shifted down;
    // LaunchedEffect(Unit) runs once and flips it, which retargets each StaggerItem to 1. If the
    // flag started true, animateFloatAsState would begin at 1 and nothing would animate.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }

    // With RepeatMode.Reverse the value runs 0 to 1 in 2400 ms and then back, so one full breath
    // lasts 4800 ms.
    val transition = rememberInfiniteTransition(label = "empty-breathe")
    val breathe by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathe",
    )

    // spacedBy with CenterVertically puts Spacing.xl between the four blocks and centres the whole
    // group vertically rather than pinning it to the top.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Indices 0 to 3 give start delays of 0, 80, 160 and 240 ms, so the blocks appear top to
        // bottom.
        StaggerItem(index = 0, appeared = appeared) { Hero(breathe = breathe) }
        StaggerItem(index = 1, appeared = appeared, content = titleBlockLambda)
        StaggerItem(index = 2, appeared = appeared, modifier = Modifier.fillMaxWidth()) { TipsCard(tips = tips) }
        StaggerItem(index = 3, appeared = appeared, modifier = Modifier.fillMaxWidth()) {
            PrimaryButton(
                text = stringResource(R.string.tickets_list_create_cta),
                minHeight = 52.dp,
                onClick = onCreate,
            )
        }
    }
}

@Composable
private fun Hero(breathe: Float) {
    val palette = LocalPalette.current
    // The halo is declared first, so it is drawn behind the icon circle; the circle moves by
    // breathe * 8 - 4 dp, from -4 dp at 0 through 0 at 0.5 to +4 dp at 1.
    Box(contentAlignment = Alignment.Center) {
        // Halo — мягкое свечение, «дышит» масштабом и яркостью.
        Box(
            modifier = Modifier
                .size(150.dp)
                .graphicsLayer {
                    // At breathe 0 the halo has alpha 0.5 and scale 0.9; at 1 it has alpha 1.0 and
                    // scale 1.1. graphicsLayer scales around the centre without changing the 150
                    // dp layout size, so neighbours do not move.
                    alpha = 0.5f + 0.5f * breathe
                    scaleX = 0.9f + 0.2f * breathe
                    scaleY = 0.9f + 0.2f * breathe
                }
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            palette.accent.copy(alpha = 0.3f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // Сам значок — лёгкое покачивание вверх-вниз.
        Box(
            modifier = Modifier
                .graphicsLayer { translationY = (breathe * 8f - 4f).dp.toPx() }
                .size(94.dp)
                .clip(CircleShape)
                .background(palette.accent.copy(alpha = 0.16f))
                .border(1.dp, palette.accent.copy(alpha = 0.3f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(icon = DSIcon.MessageSquarePlus, size = 38.dp, tint = palette.accent)
        }
    }
}

@Composable
internal fun TitleBlock() {
    val palette = LocalPalette.current
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Text(
            text = stringResource(R.string.tickets_list_empty),
            color = palette.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.tickets_list_empty_hint),
            color = palette.textSecondary,
            style = DSFont.body,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun TipsCard(tips: List<EmptyTip>) {
    val palette = LocalPalette.current
    // The same shape feeds both clip and border so the stroke follows the rounded corners.
    val shape = RoundedCornerShape(Radius.xl)
    // Clip comes before background so the fill is rounded, and padding comes last so the content
    // sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.bgElevated)
            .border(1.dp, palette.stroke, shape)
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text(
            text = stringResource(R.string.tickets_empty_tips_title),
            color = palette.textSecondary,
            style = DSFont.nickname,
        )
        // The text takes weight(1f), the width left after the 34 dp badge and spacing, so long
        // tips wrap instead of pushing the row wider.
        tips.forEach { tip ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(palette.accentAlpha15),
                    contentAlignment = Alignment.Center,
                ) {
                    DSIconView(icon = tip.icon, size = 14.dp, tint = palette.accent)
                }
                Text(
                    text = stringResource(tip.textKey),
                    color = palette.textPrimary,
                    style = DSFont.body,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Поэлементное появление: каждый блок едет вверх и проявляется со своим сдвигом. */
@Composable
private fun StaggerItem(
    index: Int,
    appeared: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Each block takes 450 ms after its own delay of index * 80 ms; index 3 starts at 240 ms and
    // finishes at 690 ms.
    val progress by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(durationMillis = 450, delayMillis = index * 80, easing = FastOutSlowInEasing),
        label = "stagger-$index",
    )
    Box(
        modifier = modifier.graphicsLayer {
            // At progress 0 the block is invisible and 16 dp lower; at 0.5 it is half opaque and 8
            // dp lower. Translation happens in the draw layer, so layout and spacing stay fixed
            // during the animation.
            alpha = progress
            translationY = (1f - progress) * 16.dp.toPx()
        },
    ) { content() }
}
