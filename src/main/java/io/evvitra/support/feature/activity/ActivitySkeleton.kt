/*
 * Draws a loading placeholder for an activity list as a full-size column of six identical rows.
 * Each row mimics a round avatar, two text lines and a short trailing label, built from
 * SkeletonBlock shapes, with a separator coloured from the current palette.
 */
package io.evvitra.support.feature.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.SkeletonBlock
import io.evvitra.support.core.designsystem.Spacing

@Composable
fun ActivitySkeleton(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxSize()) {
        repeat(6) { ActivitySkeletonRow() }
    }
}

@Composable
private fun ActivitySkeletonRow() {
    val p = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            // Separator line along the bottom edge of the row
            .drawBehind {
                // drawBehind comes before padding in the chain, so size is the whole padded row
                // and y = size.height puts the 1dp line on the outer bottom edge.
                drawLine(p.separatorLight, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            }
            .padding(horizontal = Spacing.listRowH, vertical = Spacing.listRowV),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp square with a 20dp corner radius renders as a circle.
        SkeletonBlock(width = 40.dp, height = 40.dp, radius = 20.dp)
        // weight(1f) gives this column only the width left after the fixed avatar, trailing bar
        // and md gaps.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each Box caps its bar at a fraction of the middle column's width, 60% here and 40%
            // below.
            Box(Modifier.fillMaxWidth(0.6f)) { SkeletonBlock(height = 15.dp, radius = 4.dp) }
            Box(Modifier.fillMaxWidth(0.4f)) { SkeletonBlock(height = 13.dp, radius = 4.dp) }
        }
        SkeletonBlock(width = 48.dp, height = 11.dp, radius = 4.dp)
    }
}
