/*
 * Renders one closed-ticket row of the activity list: an archive icon, the ticket's subject with
 * its relative closing date, and a chip showing the tail of the ticket id. The row passes the full
 * id to TicketIdChip. On tap, the chip calls back so the caller can copy the id, plays a haptic
 * tick and swaps its copy icon for a checkmark for 1.5 seconds. Both composables take their colors
 * from LocalPalette.
 */
package io.evvitra.support.feature.activity

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.ClosedTicketItem

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The row copies nothing itself; onCopyId defaults to a no-op, so without a lambda from the caller
 * a tap only gives the haptic and checkmark feedback.
 */
@Composable
fun ActivityItem(
    ticket: ClosedTicketItem,
    modifier: Modifier = Modifier,
    onCopyId: (String) -> Unit = {},
) {
    val palette = LocalPalette.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // drawBehind comes before padding in the chain, so this separator spans the row's
                // full width, padding included, along its bottom edge.
                drawLine(
                    color = palette.separatorLight,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(horizontal = Spacing.listRowH, vertical = Spacing.listRowV),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(palette.fillNeutral, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(DSIcon.Archive, size = 20.dp, color = palette.textMuted)
        }

        // Subject + "Закрыто вчера"
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only an empty subject falls back to the localized placeholder; a subject of spaces
            // is shown as it is.
            Text(
                text = ticket.issue.ifEmpty { stringResource(R.string.tickets_item_no_subject) },
                color = palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Prefix and date are joined with no separator, so any space must come from the prefix
            // string. The "yesterday" label is resolved here and handed to
            // ListDateFormat.relative.
            Text(
                text = "${stringResource(R.string.tickets_item_closed_prefix)}${ListDateFormat.relative(ticket.closedAt, stringResource(R.string.common_dates_yesterday))}",
                color = palette.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        // Tap-to-copy short ID chip (last 6 chars). The full id is passed on, not the shortened one
        // shown on the chip.
        TicketIdChip(ticket._id) { onCopyId(ticket._id) }
    }
}

/** The tap-to-copy short id chip of a ticket row; the archive's and the tickets list's rows use it. */
@Composable
fun TicketIdChip(ticketId: String, onCopy: () -> Unit) {
    val palette = LocalPalette.current
    val hapticFeedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Not keyed on ticketId, so only the reset timer below sets it back to false.
    var copied by remember { mutableStateOf(false) }
    val copyIdTitle = stringResource(R.string.tickets_item_copy_id)
    // Recomputed when ticketId changes. For example, "a1b2c3d4e5" shows as "c3d4e5", and an id of
    // six characters or fewer is shown whole.
    val shortId = remember(ticketId) { ticketId.takeLast(6) }

    // indication is null, so there is no ripple; the haptic tick and the icon crossfade are the
    // only tap feedback.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Radius.sm))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // The caller's action runs before the feedback is shown.
                onCopy()
                hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                copied = true
                // Each tap launches its own reset. After taps at 0 s and 1 s, the checkmark clears
                // at 1.5 s, not 2.5 s. The scope ends with the composition, so a pending reset is
                // cancelled when the chip leaves the screen.
                scope.launch { delay(1500); copied = false }
            }
            .semantics {
                // copyIdTitle is resolved during composition because stringResource is a
                // composable and can't be called inside this lambda.
                contentDescription = copyIdTitle
                role = Role.Button
            },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("#$shortId", color = palette.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace, maxLines = 1)
        // A 200 ms crossfade driven by copied switches between the muted copy icon and the
        // checkmark in the success color.
        Crossfade(targetState = copied, animationSpec = tween(200), label = "copyIcon") { isCopied ->
            DSIconView(
                id = if (isCopied) DSIcon.Checkmark else DSIcon.Copy,
                size = 10.dp,
                color = if (isCopied) palette.success else palette.textMuted,
            )
        }
    }
}
