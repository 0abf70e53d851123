/*
 * Draws the image viewer's action list as a bottom sheet over a dimming scrim. The outer Box
 * stacks a full-screen scrim under a Column aligned to the bottom. The Column lists the actions in
 * the given order, followed by a cancel row. The sheet holds no state. Picking a row calls only
 * onActionPicked, not onDismissRequest, so closing the sheet after a pick is left to the caller.
 */
package io.evvitra.support.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

/**
 * The viewer's "Actions" sheet: one row per action and a cancel row. A row reports its action
 * through [onActionPicked]; the scrim and cancel call [onDismissRequest].
 */
@Composable
internal fun ImageViewerActionSheet(
    actions: List<ImageViewerAction>,
    onActionPicked: (ImageViewerAction) -> Unit,
    onDismissRequest: () -> Unit,
) {
    val palette = LocalPalette.current
    // BottomCenter pins the Column to the bottom edge. The scrim fills the whole box regardless.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // This Box is drawn first, so it sits beneath the sheet. Setting indication to null
        // removes the ripple that would otherwise flash across the whole screen. The interaction
        // source is remembered so it survives recomposition.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.18f))
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismissRequest),
        )
        // Modifier order matters here. Padding before clip insets the rounded card from the screen
        // edges, and the padding after background spaces the rows inside the card's fill.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(Spacing.sm)
                .clip(RoundedCornerShape(24.dp))
                .background(palette.bgElevated)
                .padding(vertical = Spacing.sm),
        ) {
            // An empty actions list still shows the cancel row.
            for (action in actions) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable { onActionPicked(action) }
                        .padding(horizontal = Spacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon uses the accent colour at 20 dp, the same accent the cancel text
                    // uses.
                    DSIconView(action.icon, 20.dp, palette.accent)
                    Text(action.title, color = palette.textPrimary, fontSize = 16.sp)
                }
            }
            // Cancel calls onDismissRequest, the same callback as the scrim.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clickable(onClick = onDismissRequest),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.common_actions_cancel),
                    color = palette.accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
