/*
 * Draws an inline error message as a full-width row: an alert icon beside the message text, both
 * in the palette's error text color, over a translucent error fill with a matching one-pixel-wide
 * border.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing

/** Rounded inline error banner with an alert icon and message. */
@Composable
internal fun CreateTicketErrorBanner(
    message: String,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The same shape is passed to background and border so the fill and the outline share the
    // rounded corners.
    val shape = RoundedCornerShape(Radius.md)
    // Background and border come before padding, so the colored area spans the full width and the
    // padding insets only the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.errorAlpha08, shape)
            .border(1.dp, palette.errorAlpha20, shape)
            .padding(Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // With Top alignment the icon stays beside the first line when a long message wraps.
        DSIconView(DSIcon.AlertTriangle, size = 18.dp, tint = palette.errorText)
        Text(
            text = message,
            color = palette.errorText,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
