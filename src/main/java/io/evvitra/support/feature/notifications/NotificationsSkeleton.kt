/*
 * Draws a fixed loading placeholder for the notifications list. NotificationsSkeleton stacks one
 * card for each entry of skeletonRows. NotificationSkeletonCard turns each entry's three fractions
 * into the widths of its title block and its two body blocks, so the cards show uneven, text-like
 * lines. No state is kept, and colors are read from LocalPalette when composed.
 */
package io.evvitra.support.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.SkeletonBlock
import io.evvitra.support.core.designsystem.Spacing

/** One width profile per skeleton card (title, then two body lines). */
private val skeletonRows = listOf(
    SkeletonWidths(0.58f, 0.92f, 0.55f),
    SkeletonWidths(0.46f, 0.88f, 0.64f),
    SkeletonWidths(0.62f, 0.90f, 0.40f),
    SkeletonWidths(0.52f, 0.94f, 0.60f),
    SkeletonWidths(0.44f, 0.86f, 0.48f),
    SkeletonWidths(0.60f, 0.91f, 0.66f),
)

/**
 * Loading placeholder for the notifications list.
 *
 * A vertical list of elevated cards, each with a leading icon block, a title row and two
 * body lines. Static dummy data only.
 */
@Composable
fun NotificationsSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // The card count is fixed by the list size: six entries give six cards, in list order.
        skeletonRows.forEach { widths ->
            NotificationSkeletonCard(widths = widths)
        }
    }
}

@Composable
private fun NotificationSkeletonCard(widths: SkeletonWidths) {
    // Colors come from the palette provided to this composition, so the placeholder follows the
    // surrounding theme.
    val palette = LocalPalette.current
    // The clip and the border share this one shape, so the hairline follows the same rounded
    // corners that cut the background.
    val shape = RoundedCornerShape(Radius.lg)
    // Elevated surface with a 1dp hairline border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.bgElevated)
            .border(1.dp, palette.strokeHairline, shape)
            .padding(horizontal = Spacing.lg, vertical = Spacing.listRowV),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leading icon placeholder.
            SkeletonBlock(width = 40.dp, height = 40.dp, radius = 20.dp)
            // Title line.
            Box(modifier = Modifier.weight(1f)) {
                // The weighted outer Box takes the width left after the icon, the trailing block
                // and the gaps. The fraction applies to that width, so a title of 0.58 covers 58%
                // of it.
                Box(modifier = Modifier.fillMaxWidth(widths.title)) {
                    SkeletonBlock(height = 15.dp, radius = 8.dp)
                }
            }
            // Because it comes after the weighted Box, this short block is pushed to the row's
            // end.
            SkeletonBlock(width = 40.dp, height = 12.dp, radius = 8.dp)
        }
        // Message body lines (start under the title, past the icon column).
        Column(
            modifier = Modifier.padding(start = 52.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.messageGap),
        ) {
            // The body fractions apply to the column width after the 52dp start inset. A line1 of
            // 0.92 is 92% of that width, not of the card's width.
            Box(modifier = Modifier.fillMaxWidth(widths.line1)) { SkeletonBlock(height = 13.dp, radius = 8.dp) }
            Box(modifier = Modifier.fillMaxWidth(widths.line2)) { SkeletonBlock(height = 13.dp, radius = 8.dp) }
        }
    }
}
