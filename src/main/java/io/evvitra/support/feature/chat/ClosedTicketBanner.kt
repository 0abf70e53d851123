/*
 * Renders a full-width panel with a tinted circular icon, a title, a centered subtitle and a
 * primary button whose click calls onCreateNew. Colors are read from LocalPalette and gaps from
 * Spacing, and the composable keeps no state of its own.
 */
package io.evvitra.support.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.PrimaryButton
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

@Composable
fun ClosedTicketBanner(
    onCreateNew: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The background and top line are applied before navigationBarsPadding, so they reach under
    // the navigation bar inset while the content itself sits above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.bgElevated)
            // 1dp divider along the top edge
            .drawBehind {
                // Because this draw step precedes both paddings, size.width is the full panel
                // width and the line spans edge to edge; 1dp becomes 3 px at density 3.
                drawRect(
                    color = palette.stroke,
                    topLeft = Offset.Zero,
                    size = Size(size.width, 1.dp.toPx()),
                )
            }
            .navigationBarsPadding()
            .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 44dp circle behind a 28dp icon leaves 8dp of tint on each side, with the success color
        // at 12% alpha.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(palette.success.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(DSIcon.ClosedTicket, size = 28.dp, color = palette.success)
        }
        Text(
            text = stringResource(R.string.chat_closed_banner_title),
            style = DSFont.listTitle,
            color = palette.textPrimary,
        )
        // Only this subtitle overrides the small font's size and line height, and it is centered
        // so wrapped lines stay aligned.
        Text(
            text = stringResource(R.string.chat_closed_banner_subtitle),
            style = DSFont.small.copy(fontSize = 13.sp, lineHeight = 18.sp),
            color = palette.textSecondary,
            textAlign = TextAlign.Center,
        )
        // This top padding adds to the column's spacedBy gap, giving twice Spacing.sm above the
        // button.
        PrimaryButton(
            text = stringResource(R.string.chat_closed_banner_cta),
            onClick = onCreateNew,
            modifier = Modifier.padding(top = Spacing.sm),
            minHeight = 44.dp,
        )
    }
}
