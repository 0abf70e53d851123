/*
 * Draws the round icon at the start of a notification row, with colours that switch on the row's
 * read state.
 */
package io.evvitra.support.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette

@Composable
fun NotificationLeadingIcon(
    model: NotificationRowModel,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    // A 40dp circle filled with the accent tint while unread and the neutral fill once read.
    Box(
        modifier =
            modifier
                .size(40.dp)
                .background(
                    if (model.isRead) p.fillNeutral else p.accentAlpha15,
                    CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp glyph is accent-coloured while unread and muted once read, matching the circle
        // behind it.
        DSIconView(
            model.glyph,
            20.dp,
            if (model.isRead) p.textMuted else p.accent,
        )
    }
}
