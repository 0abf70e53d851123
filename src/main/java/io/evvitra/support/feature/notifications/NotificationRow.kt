/*
 * Draws one notification as a rounded card whose read state (`model.isRead`) drives the border
 * colour, the accent wash and bar, the title weight, the unread dot and which spoken description
 * is used. `NotificationRow` builds the card layers and the accessibility text, then stacks
 * `HeaderRow` and the linkified body inside a `SelectionContainer`. `HeaderRow` lays out the 40dp
 * icon, which is the only clickable element, then the title, time and optional chevron.
 */
package io.evvitra.support.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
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

/**
 * A notification row, drawn as a card:
 * - Leading icon (40dp) — the row's tap target
 * - Header: title (bold when unread), trailing time and an optional chevron
 * - Body: linkified text, indented past the icon
 */
@Composable
fun NotificationRow(
    model: NotificationRowModel,
    onIconTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(Radius.lg)
    // Both string resources take the title and body as arguments; the unread variant is picked
    // whenever `isRead` is false. The result is set as the card's `contentDescription` below.
    val a11y =
        if (model.isRead) {
            stringResource(
                R.string.notifications_a11y_row,
                model.title,
                model.body,
            )
        } else {
            stringResource(
                R.string.notifications_a11y_row_unread,
                model.title,
                model.body,
            )
        }

    // `clip` comes before `background` and the unread layers, so the fill, wash and bar stay
    // inside the rounded corners. The border is hairline-coloured when read and `accentAlpha25`
    // when unread.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(palette.bgElevated)
                .border(1.dp, if (model.isRead) palette.strokeHairline else palette.accentAlpha25, shape)
                .semantics { contentDescription = a11y },
    ) {
        // Unread accent: a soft accent wash plus a 2dp leading bar, clipped to the card's
        // rounded corners by the clip above.
        if (!model.isRead) {
            // `matchParentSize` takes the size the Box gets from the Column, so the wash never
            // changes the card's measured size.
            Box(Modifier.matchParentSize().background(palette.accentAlpha08))
            // `matchParentSize` forces full width. `wrapContentWidth(Start)` lets the 2dp width
            // apply, and places the bar against the leading edge.
            Box(
                Modifier.matchParentSize().wrapContentWidth(Alignment.Start).width(2.dp).background(palette.accent),
            )
        }

        // The title, time and body texts become selectable. Taps on the icon are handled by its
        // own `clickable` in `HeaderRow`.
        SelectionContainer {
            Column(
                modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.listRowV),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // The tap callback goes only to the header's icon, not to the whole card.
                HeaderRow(model, onIconTap)

                // Body, indented past the icon.
                LinkifiedClampText(
                    model.body,
                    modifier = Modifier.padding(start = 52.dp),
                )
            }
        }
    }
}

@Composable
private fun HeaderRow(
    model: NotificationRowModel,
    onIconTap: () -> Unit,
) {
    val palette = LocalPalette.current
    // One interaction source is shared by `clickable` and `collectIsPressedAsState`. Pressing the
    // icon therefore dims it to 0.6 alpha, which is its only press feedback because `indication`
    // is null.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading icon — the row's primary tap target.
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .alpha(if (isPressed) 0.6f else 1.0f)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClick = onIconTap,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            NotificationLeadingIcon(model)
        }

        // After the fixed 40dp icon and the gap, this Row takes all the remaining width.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this group is weighted, so the time and chevron are measured first at their
            // natural width and the title group gets what is left.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(Spacing.messageGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `weight(1f, fill = false)` lets the title use only the width it needs, up to
                // what remains. The unread dot then sits right after short titles, and long titles
                // end in an ellipsis on one line.
                Text(
                    text = model.title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = palette.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = if (model.isRead) FontWeight.Medium else FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The 6dp dot repeats the unread state that the accent bar and bold title already
                // show.
                if (!model.isRead) {
                    // Unread indicator.
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(palette.accent, CircleShape),
                    )
                }
            }
            // The time is not weighted, so it is never squeezed by a long title.
            Text(
                text = model.time,
                color = palette.textMuted,
                fontSize = 12.sp,
            )
            // The chevron appears only when the model asks for it; otherwise the time ends the
            // row.
            if (model.showsChevron) {
                DSIconView(DSIcon.ChevronRight, 16.dp, palette.textMuted)
            }
        }
    }
}
