/*
 * Renders a message's file attachments as a vertical stack of tappable cards. Each card shows an
 * icon, the file name, an optional size label and a download glyph. A tap builds a download URL
 * from the caller's resolveUrl plus a dl query parameter holding the encoded file name, and passes
 * it to the platform URI handler. A long press plays haptic feedback and then calls the caller's
 * onLongPress. formatFileSize turns the byte count into the size label, or returns null to hide
 * it.
 */
package io.evvitra.support.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
import io.evvitra.support.core.models.TicketMessage
import java.net.URLEncoder
import java.util.Locale

@Composable
fun FilesColumn(
    files: List<TicketMessage.MessageFile>,
    resolveUrl: (String) -> String,
    onLongPress: () -> Unit,
) {
    val palette = LocalPalette.current
    val haptic = LocalHapticFeedback.current
    val uriHandler = LocalUriHandler.current
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below; it is read once and shared by every card.
    val downloadLabel = stringResource(R.string.chat_file_download)

    Column(
        modifier =
            Modifier
                .padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.messageGap),
    ) {
        // One card per file, in list order; an empty list leaves only the padded, empty column.
        files.forEach { file ->
            Row(
                modifier =
                    Modifier
                        .widthIn(max = 280.dp)
                        .clip(RoundedCornerShape(Radius.md))
                        .combinedClickable(
                            onClick = {
                                val url = "${resolveUrl(file.path)}?dl=${URLEncoder.encode(file.name, "UTF-8")}"
                                runCatching { uriHandler.openUri(url) }
                            },
                            onLongClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onLongPress()
                            },
                        ).background(palette.accentAlpha08)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .semantics(mergeDescendants = false) { contentDescription = downloadLabel },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier =
                        Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(palette.bgSkeleton),
                    contentAlignment = Alignment.Center,
                ) {
                    DSIconView(name = DSIcon.FileText, size = 18.dp, tint = palette.accent)
                }
                // A weight with fill = false lets this column shrink, so a long name ellipsizes
                // while the download icon stays visible. A short name does not stretch the card to
                // its 280 dp cap.
                Column(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.Top) {
                    Text(
                        text = file.name,
                        color = palette.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The size line is left out entirely when the byte count is zero or negative.
                    formatFileSize(file.size)?.let { size ->
                        Text(
                            text = size,
                            color = palette.textMuted,
                            fontSize = 11.sp,
                        )
                    }
                }
                DSIconView(
                    name = DSIcon.Download,
                    size = 16.dp,
                    tint = palette.textMuted,
                )
            }
        }
    }
}

/**
 * Sizes use 1024-based steps and localized templates. 500 gives "500" in the bytes template. 1536
 * gives "1" in the kilobytes template, since integer division truncates. 1572864 gives "1.5" in
 * the megabytes template. Locale.US keeps the decimal point as "." whatever the device locale. The
 * function is composable only because stringResource is.
 */
@Composable
private fun formatFileSize(bytes: Long): String? =
    when {
        bytes <= 0L -> null
        bytes < 1024L -> stringResource(R.string.chat_file_size_b, bytes.toString())
        bytes < 1024L * 1024L ->
            stringResource(
                R.string.chat_file_size_kb,
                (bytes / 1024L).toString(),
            )
        else ->
            stringResource(
                R.string.chat_file_size_mb,
                String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0)),
            )
    }
