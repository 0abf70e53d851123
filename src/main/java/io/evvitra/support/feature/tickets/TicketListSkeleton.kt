/*
 * Shows a loading placeholder for the ticket list by stacking identical rows built from
 * SkeletonBlock shapes and sized with the shared Spacing tokens.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.SkeletonBlock
import io.evvitra.support.core.designsystem.Spacing

/**
 * Placeholder for the ticket list: six rows with an icon square, two text
 * lines and a trailing bar.
 */
@Composable
fun TicketListSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The row count is fixed, so the placeholder's height does not depend on how many tickets
        // later load.
        repeat(6) { SkeletonRow() }
    }
}

@Composable
private fun SkeletonRow() {
    // heightIn comes before the paddings, so the 78dp minimum covers the padded row rather than
    // adding to it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .padding(horizontal = Spacing.listRowH)
            .padding(vertical = Spacing.listRowV),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radius is half the 48dp side, so this block renders as a circle.
        SkeletonBlock(width = 48.dp, height = 48.dp, radius = 24.dp)
        // weight(1f) gives this column whatever width remains after the fixed 48dp and 32dp blocks
        // and the md gaps; its 48dp height matches the leading block.
        Column(
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // Widths are fractions of the column, 60% here and 40% below, so the two lines end at
            // different points.
            SkeletonBlock(modifier = Modifier.fillMaxWidth(0.6f), height = 14.dp, radius = 4.dp)
            SkeletonBlock(modifier = Modifier.fillMaxWidth(0.4f), height = 12.dp, radius = 4.dp)
        }
        SkeletonBlock(width = 32.dp, height = 10.dp, radius = 3.dp)
    }
}
