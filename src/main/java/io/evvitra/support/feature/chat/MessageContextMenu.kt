/*
 * Shows a long-press action menu for one chat message, floating over a tinted full-screen backdrop
 * that closes it on tap or on system back. The menu is positioned in pixels from the bubble's
 * anchor rectangle, the screen bounds and the window insets. It is measured first, which writes
 * menuSize, and then positioned again from that size. Fade and scale animations start on the first
 * composition, but the fade stays at zero until a real size is known. Which rows appear depends on
 * whether the message has text and images; each row only calls its callback.
 */
package io.evvitra.support.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

import dev.chrisbanes.haze.HazeState

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.TicketMessage

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Vertical space between the bubble and the menu, whether the menu sits below or above it.
 */
private val GAP = 8.dp
/**
 * Minimum distance kept between the menu and the screen edges or the inset bars.
 */
private val SCREEN_MARGIN = 12.dp

/**
 * Floating long-press menu over a dimmed backdrop. The menu's left edge aligns to the bubble's
 * leading edge and it renders just below the bubble (or above, if there isn't enough room below).
 * Tapping the backdrop dismisses it.
 */
@Composable
fun MessageContextMenu(
    message: TicketMessage,
    anchor: Rect,
    hazeState: HazeState,
    onReply: () -> Unit,
    onCopyText: () -> Unit,
    onSavePhoto: () -> Unit,
    onCopyPhoto: () -> Unit,
    onSharePhoto: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    // Becomes true in the LaunchedEffect after the first composition, so both animations run from
    // their starting values to their targets.
    var appeared by remember { mutableStateOf(false) }
    // Stays IntSize.Zero until onSizeChanged reports the measured menu, so the first placement is
    // computed as if the menu had no size.
    var menuSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(Unit) { appeared = true }
    BackHandler(onBack = onDismiss)

    // Stays hidden until the menu has been measured, so it never flashes at a wrong position.
    val menuAlpha by animateFloatAsState(
        targetValue = if (appeared && menuSize != IntSize.Zero) 1f else 0f,
        animationSpec = tween(durationMillis = 150),
        label = "menu-alpha",
    )
    // A damping ratio below 1 lets the scale overshoot 1f slightly before it settles.
    val menuScale by animateFloatAsState(
        targetValue = if (appeared) 1f else 0.95f,
        animationSpec = spring(dampingRatio = 0.47f, stiffness = 260f),
        label = "menu-scale",
    )

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The anchor is compared directly with these pixel bounds, so it must be in the same pixel
        // space as this full-screen box.
        val screenWidthPx = constraints.maxWidth
        val screenHeightPx = constraints.maxHeight
        val gapPx = with(density) { GAP.toPx() }
        val marginPx = with(density) { SCREEN_MARGIN.toPx() }
        // Takes whichever is taller, the keyboard or the navigation bar, so the menu stays clear
        // of both.
        val bottomInsetPx = max(
            WindowInsets.ime.getBottom(density),
            WindowInsets.navigationBars.getBottom(density),
        ).toFloat()
        val topInsetPx = WindowInsets.statusBars.getTop(density).toFloat()

        // Tap anywhere on the dimmed backdrop to close.
        val dismissInteraction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .background(palette.backdrop.copy(alpha = 0.4f))
                .clickable(
                    interactionSource = dismissInteraction,
                    indication = null,
                    onClick = onDismiss,
                ),
        )

        // The upper bound is wrapped in max because coerceIn throws when min exceeds max. With a
        // 1080px width, a 36px margin and an 1100px-wide menu, the bound would be -56, so it
        // becomes 36 and menuX is 36.
        val menuX = anchor.left.coerceIn(
            marginPx,
            max(screenWidthPx - menuSize.width - marginPx, marginPx),
        )
        val belowY = anchor.bottom + gapPx
        val aboveY = anchor.top - gapPx - menuSize.height
        // Example: height 2400, bottom inset 120 and margin 36 give a limit of 2244. With
        // anchor.bottom at 2000 and a 24px gap, belowY is 2024. A 300px menu reaches 2324, which
        // does not fit, so the above position is tried next.
        val menuY = when {
            // Fits below: render under the message.
            menuSize.height + belowY <= screenHeightPx - bottomInsetPx - marginPx -> belowY
            // Not enough room below but the menu fits above: flip above the message.
            aboveY >= topInsetPx + marginPx -> aboveY
            // Fits neither way: pin it just under the status bar.
            else -> topInsetPx + marginPx
        }

        // Both a null list and an empty list hide the photo section.
        val hasImages = message.message.images?.isNotEmpty() == true
        Column(
            Modifier
                .absoluteOffset { IntOffset(menuX.roundToInt(), menuY.roundToInt()) }
                .onSizeChanged { menuSize = it }
                .graphicsLayer {
                    alpha = menuAlpha
                    scaleX = menuScale
                    scaleY = menuScale
                    // Scaling starts from the top centre, so the top edge stays in place even when
                    // the menu is flipped above the bubble.
                    transformOrigin = TransformOrigin(0.5f, 0f)
                }
                .widthIn(min = 220.dp)
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(Radius.lg),
                    clip = false,
                    ambientColor = Color.Black,
                    spotColor = Color.Black,
                )
                .glassSurface(
                    state = hazeState,
                    shape = RoundedCornerShape(Radius.lg),
                    tint = palette.surfaceOverlay,
                    stroke = palette.strokeOverlay,
                )
                .padding(vertical = Spacing.xs),
        ) {
            // Reply is always offered. Copy text appears only when the message text is non-empty.
            MenuRow(DSIcon.Reply, stringResource(R.string.chat_context_menu_reply), onReply)
            if (message.message.msg.isNotEmpty()) {
                MenuRow(DSIcon.Copy, stringResource(R.string.chat_context_menu_copy_text), onCopyText)
            }
            if (hasImages) {
                MenuSeparator()
                MenuRow(DSIcon.Download, stringResource(R.string.chat_context_menu_save_photo), onSavePhoto)
                MenuRow(DSIcon.Photo, stringResource(R.string.chat_context_menu_copy_photo), onCopyPhoto)
                MenuRow(DSIcon.Share2, stringResource(R.string.chat_context_menu_share_photo), onSharePhoto)
            }
        }
    }
}

/**
 * One tappable menu line with an icon and a label, filling the menu's width so the whole row
 * responds to taps.
 */
@Composable
private fun MenuRow(
    icon: DSIcon,
    label: String,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DSIconView(icon, size = 20.dp, tint = palette.textPrimary)
        Text(label, color = palette.textPrimary, fontSize = 15.sp)
    }
}

/**
 * A one-pixel-high hairline, inset horizontally, that separates the photo actions from the text
 * actions.
 */
@Composable
private fun MenuSeparator() {
    val palette = LocalPalette.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md)
            .height(1.dp)
            .background(palette.strokeHairline),
    )
}
