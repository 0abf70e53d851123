/*
 * Shared Compose widgets that take their colors from LocalPalette and their sizes from Spacing,
 * Radius and DSFont, so they restyle with whatever palette is provided above them. EmptyState
 * builds on PrimaryButton for its optional action, with a smaller height and a width that hugs the
 * label. SkeletonBlock is the only one that holds state: it keeps a remembered infinite transition
 * for each place it is composed. The others are stateless and draw straight from their arguments.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DSBadge(count: Int, modifier: Modifier = Modifier) {
    // Returns before composing anything, so a count of zero or less shows no badge at all rather
    // than an empty circle.
    if (count <= 0) return
    val p = LocalPalette.current
    // The 2dp border in the base background color separates the badge from whatever it overlaps.
    // Horizontal padding plus the 18dp minimum keeps one digit circular and lets longer text
    // stretch the badge into a pill.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
            .background(p.error, CircleShape)
            .border(2.dp, p.bgBase, CircleShape)
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 collapse, so 150 shows "99+" while 99 shows "99".
        Text(
            text = if (count > 99) "99+" else "$count",
            color = Color.White,
            maxLines = 1,
            style = DSFont.badge,
        )
    }
}

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    minHeight: Dp = 52.dp,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(Radius.lg)
    // Modifier order matters here. Clip comes before background and clickable, so the fill and
    // ripple stay inside the rounded shape. Clicks are blocked while loading even when enabled is
    // true, but only enabled being false dims the button to 0.6, so a loading button stays at full
    // opacity.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.6f)
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shape)
            .background(p.accent)
            .border(2.dp, p.accentAlpha50, shape)
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label instead of sitting beside it, and the box keeps at least
        // minHeight, so the button does not jump in size when loading toggles.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = p.textPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // Fixed light text color, independent of the palette
            Text(text, color = Color(0xFFE8E9E9), style = DSFont.button)
        }
    }
}

@Composable
fun EmptyState(
    icon: DSIcon,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actionTitle: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
    ) {
        Box(
            modifier = Modifier.size(56.dp).background(p.accentAlpha15, CircleShape),
            contentAlignment = Alignment.Center,
        ) { DSIconView(icon, 24.dp, p.accent) }

        Text(title, color = p.textPrimary, style = DSFont.heading)

        // The subtitle is drawn only when it is non-null, and it is centered because it may wrap.
        subtitle?.let { Text(it, color = p.textSecondary, style = DSFont.body, textAlign = TextAlign.Center) }

        // The action appears only when both the title and the callback are given; supplying just
        // one shows no button.
        if (actionTitle != null && onAction != null) {
            Spacer(Modifier.height(Spacing.sm))
            // Applying the width at its intrinsic maximum before PrimaryButton's fillMaxWidth
            // makes the button hug its label instead of spanning the padded column.
            PrimaryButton(actionTitle, onClick = onAction, modifier = Modifier.width(IntrinsicSize.Max), minHeight = 44.dp)
        }
    }
}

@Composable
fun SkeletonBlock(
    height: Dp,
    modifier: Modifier = Modifier,
    width: Dp? = null,
    radius: Dp = 4.dp,
) {
    val p = LocalPalette.current
    // Each SkeletonBlock owns its own transition, so separate blocks pulse independently of one
    // another.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // The alpha eases from 1 to 0.55 over 800ms and then reverses, so one full pulse takes 1.6
    // seconds.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeleton-pulse",
    )
    // A null width fills the available width, while a given width fixes it. Alpha sits before
    // background, so the animated value fades the fill.
    Box(
        modifier = modifier
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(height)
            .alpha(alpha)
            .background(p.bgSkeleton, RoundedCornerShape(radius)),
    )
}

@Composable
fun ConnectionStatusBar(
    state: ConnectionBarState,
    label: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    // Because this when is used as an expression without an else, it must cover every
    // ConnectionBarState, so any new state needs a color here before the file compiles.
    val dotColor = when (state) {
        ConnectionBarState.Connecting, ConnectionBarState.Reconnecting -> p.warning
        ConnectionBarState.Disconnected                                 -> p.textMuted
        ConnectionBarState.Error                                        -> p.error
    }
    // The strip is tinted with the dot color at 8% alpha, so its background, dot and label all
    // follow the same state color.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(dotColor.copy(alpha = 0.08f))
            .padding(vertical = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(6.dp).background(dotColor, CircleShape))
        Text(label, color = dotColor, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium))
    }
}
