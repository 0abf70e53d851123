/*
 * Builds one ticket-list row from a TicketListItem plus values the caller passes separately:
 * unread count, last image url, and the click and copy callbacks. Title, preview, time label and
 * accessibility text are worked out first. They are then laid out as an avatar, a weighted text
 * column and a trailing column. lastMessagePreview picks the preview by priority: text, voice,
 * photos, then files. The unreadCount parameter, not ticket.unreadCount, drives the badge and the
 * preview emphasis.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

import io.evvitra.support.core.designsystem.DSBadge
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.TicketListItem
import io.evvitra.support.feature.activity.TicketIdChip

/**
 * One ticket row: a round icon (or the last message's photo), subject with status, a preview of
 * the last message, and at the end the time, the unread badge and a chip that copies the id.
 */
@Composable
fun TicketListRow(
    ticket: TicketListItem,
    unreadCount: Int,
    lastImageUrl: String?,
    onClick: () -> Unit,
    onCopyId: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // A null, empty or blank issue falls back to the no-subject string, so the title is never
    // empty.
    val title = ticket.issue?.takeIf { it.isNotBlank() } ?: stringResource(R.string.tickets_item_no_subject)
    val preview = lastMessagePreview(ticket.lastMessage)
    // The time comes from the last message's send time, then updatedAt, then createdAt, and an
    // empty string when all are null. What listLabel shows for that case is decided inside it. The
    // word for yesterday is resolved here and passed in as a plain argument.
    val time = TicketDateFormat.listLabel(
        ticket.lastMessage?.sendTime ?: ticket.updatedAt ?: ticket.createdAt ?: "",
        stringResource(R.string.common_dates_yesterday),
    )
    // The template differs by isActive and takes title and preview as format arguments. The result
    // becomes the whole row's description.
    val a11y = stringResource(
        if (ticket.isActive) R.string.tickets_a11y_row_open else R.string.tickets_a11y_row_closed,
        title,
        preview,
    )

    // Because clickable comes before padding, the padded area is part of the touch target too.
    // heightIn keeps the row at least 78 dp tall even with short text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = a11y }
            .padding(horizontal = Spacing.listRowH, vertical = Spacing.listRowV),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(palette.accentAlpha15),
            contentAlignment = Alignment.Center,
        ) {
            // A non-null url shows the image cropped to fill the 48 dp circle. Otherwise the
            // message icon is drawn on the accent tint.
            if (lastImageUrl != null) {
                AsyncImage(
                    model = lastImageUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            } else {
                DSIconView(DSIcon.Message, size = 22.dp, tint = palette.accent)
            }
        }

        // weight(1f) gives this column whatever space the avatar and trailing column leave. Long
        // text therefore ellipsizes instead of pushing those columns out of view.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With fill = false, a short title takes only its own width and the status sits
                // right beside it. A long title shrinks and ellipsizes, so the status stays
                // visible.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = palette.textPrimary,
                    style = DSFont.listTitle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Open tickets use the success colour and closed ones are muted.
                Text(
                    text = stringResource(
                        if (ticket.isActive) R.string.tickets_item_status_open else R.string.tickets_item_status_closed,
                    ),
                    color = if (ticket.isActive) palette.success else palette.textMuted,
                    style = DSFont.caption,
                    maxLines = 1,
                )
            }
            // Any unread count above zero brightens the preview to the primary text colour.
            Text(
                text = preview,
                color = if (unreadCount > 0) palette.textPrimary else palette.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }

        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(time, color = palette.textMuted, style = DSFont.caption, maxLines = 1)
            // The count is passed as is, so what appears for zero is up to DSBadge.
            DSBadge(unreadCount)
            // Tap-to-copy short ID chip, as on the archive rows.
            TicketIdChip(ticket._id, onCopyId)
        }
    }
}

/** Text of the last message; staff messages get the support prefix, bare media a label. */
@Composable
private fun lastMessagePreview(last: TicketListItem.LastMessage?): String {
    // A missing last message gives the no-messages text, with no support prefix.
    if (last == null) return stringResource(R.string.tickets_item_no_messages)
    val photos = last.images.orEmpty().size
    // Order decides mixed messages: text wins over voice, voice over photos, and photos over
    // files. For example, a blank msg with hasVoice and two images reads as the voice label. Null
    // images counts as zero photos.
    val body = when {
        last.msg.isNotBlank() -> last.msg
        last.hasVoice -> stringResource(R.string.tickets_item_voice_message)
        // photos is passed both as the plural quantity and as the format argument, so the chosen
        // form also prints the number.
        photos > 0 -> pluralStringResource(R.plurals.tickets_item_photo, photos, photos)
        last.hasFiles -> stringResource(R.string.tickets_item_file)
        else -> ""
    }
    // Any role other than exactly "user" gets the support prefix. When body is empty, that case
    // shows the prefix alone.
    return if (last.role == "user") body else "${stringResource(R.string.tickets_item_support_prefix)}$body"
}
