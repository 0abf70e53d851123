package io.evvitra.support.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.TicketMessage
import kotlinx.coroutines.launch

/**
 * A single chat message bubble.
 *
 * Composition (top → bottom):
 *   • Sender name (incoming bubbles only)
 *   • Reply-quote block (only when `replyTo != null`)
 *   • Voice, images, files and video card, each when present
 *   • Text body (only when there is no voice and no video card)
 *   • Footer (timestamp + read receipt on own bubbles)
 *
 * Long-press reports the bubble's bounds in root coordinates through
 * [onLongPress]. Dragging the bubble to the left reveals a reply arrow
 * and can invoke [onReply]. Tapping a quote invokes [onQuoteTap] with
 * the quoted message id.
 *
 * @param onRequestTranscript Optional callback invoked with the message id
 *   to request a voice transcript. When null (default) no transcript
 *   callback is handed to the voice view.
 */
@Composable
fun MessageBubble(
    message: TicketMessage,
    isOwn: Boolean,
    imageUrl: (String) -> String,
    onLongPress: (Rect) -> Unit,
    onImageTap: (String) -> Unit,
    onReply: () -> Unit,
    onQuoteTap: (String) -> Unit,
    onRequestTranscript: ((String) -> Unit)? = null,
    isHighlighted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Staff messages show a label built from staffTitle instead of the nickname.
    val displayName = if (message.isStaff) staffSenderLabel(message.staffTitle) else message.nickname
    // Own messages pass an empty sender, so the description carries only the text.
    val a11yDescription = stringResource(
        R.string.chat_a11y_message_from,
        if (isOwn) "" else displayName,
        message.message.msg,
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md)
            .padding(bottom = Spacing.messageGap)
            .semantics(mergeDescendants = false) {
                contentDescription = a11yDescription
            },
    ) {
        val bubbleShape = RoundedCornerShape(Radius.xl)

        // ── Gesture state ───────────────────────────────────────────────────
        // `squeezeScale` squeezes the bubble on long-press; `bubbleOffset`
        // is driven by the drag gesture; the bubble's bounds are captured
        // on every layout so the long-press can report an absolute Rect
        // for the message-actions sheet.
        val squeezeScale = remember { Animatable(1f) }
        val bubbleBoundsState = remember {
            mutableStateOf(Rect.Zero)
        }
        val bubbleOffset = remember { Animatable(0f) }

        // Fractional progress toward the reply trigger drives the alpha
        // and scale of the reply chip that fades in behind the bubble
        // while it is dragged.
        val density = LocalDensity.current
        val triggerPx = with(density) { SWIPE_TO_REPLY_TRIGGER_DP.toPx() }
        val maxClampPx = with(density) { SWIPE_TO_REPLY_MAX_DP.toPx() }
        // Progress runs 0..1 over the first 52dp of leftward drag: at -26dp it is 0.5, and from
        // -52dp to the -72dp clamp it stays 1. A positive offset never happens because the drag
        // clamps it to at most 0.
        val revealProgress = (-bubbleOffset.value / triggerPx).coerceIn(0f, 1f)

        // Accent pulse after a quote jump lands on this row.
        val highlightAlpha = remember { Animatable(0f) }
        // Runs when the flag changes. It pulses when the flag turns true, but a row that stays
        // highlighted does not replay it.
        LaunchedEffect(isHighlighted) {
            if (isHighlighted) {
                highlightAlpha.snapTo(1f)
                // Starts at full strength and fades to 0 over 600ms.
                highlightAlpha.animateTo(0f, tween(600, easing = FastOutSlowInEasing))
            }
        }

        // Reply arrow peeks out at the end while the bubble is dragged left.
        if (revealProgress > 0.02f) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .graphicsLayer {
                        alpha = revealProgress
                        // Scale grows from 0.6 at rest to 1.0 at the trigger, for example 0.8 at
                        // half progress.
                        scaleX = 0.6f + 0.4f * revealProgress
                        scaleY = 0.6f + 0.4f * revealProgress
                    }
                    .size(32.dp)
                    .background(palette.accentAlpha15, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                DSIconView(
                    DSIcon.Reply,
                    18.dp,
                    palette.accent,
                )
            }
        }

        Column(
            modifier = Modifier
                .align(if (isOwn) Alignment.CenterEnd else Alignment.CenterStart)
                .widthIn(max = maxWidth * BUBBLE_MAX_WIDTH_FRACTION)
                .graphicsLayer {
                    translationX = bubbleOffset.value
                    scaleX = squeezeScale.value
                    scaleY = squeezeScale.value
                }
                .pointerInput(message._id) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // Snap back. If we crossed the trigger when
                            // the user released, fire a haptic and
                            // invoke onReply.
                            val pastTrigger = -bubbleOffset.value >= triggerPx
                            scope.launch {
                                bubbleOffset.animateTo(
                                    targetValue = 0f,
                                    animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                                )
                            }
                            if (pastTrigger) {
                                // Haptic and onReply fire at once while the spring-back runs on
                                // its own.
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onReply()
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                bubbleOffset.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val next = (bubbleOffset.value + dragAmount).coerceIn(-maxClampPx, 0f)
                            scope.launch { bubbleOffset.snapTo(next) }
                        },
                    )
                }
                .onGloballyPositioned { coords ->
                    bubbleBoundsState.value = coords.boundsInRoot()
                }
                .then(
                    // Incoming bubbles get a black shadow so they lift
                    // off the background.
                    if (!isOwn) {
                        // Shadow comes before clip so the clip doesn't cut the shadow off.
                        Modifier.shadow(3.dp, bubbleShape, ambientColor = Color.Black, spotColor = Color.Black)
                    } else Modifier,
                )
                .clip(bubbleShape)
                .background(palette.bgElevated)
                // Quote-jump highlight — accent ink over the row that
                // fades out with `highlightAlpha`.
                .background(palette.accent.copy(alpha = highlightAlpha.value * 0.22f))
                .border(
                    width = 1.5.dp,
                    color = if (isOwn) palette.accentAlpha40 else palette.stroke,
                    shape = bubbleShape,
                )
                .pointerInput(message._id) {
                    detectTapGestures(
                        onTap = null,
                        onLongPress = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            val rect = bubbleBoundsState.value
                            // Squeeze the bubble briefly and spring it
                            // back to its resting scale.
                            scope.launch {
                                squeezeScale.animateTo(
                                    0.96f,
                                    spring(stiffness = Spring.StiffnessHigh),
                                )
                                squeezeScale.animateTo(
                                    1f,
                                    spring(stiffness = Spring.StiffnessMediumLow),
                                )
                            }
                            onLongPress(rect)
                        },
                    )
                }
                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // Sender name on incoming bubbles.
            if (!isOwn) {
                Text(
                    text = displayName,
                    style = DSFont.nickname,
                    color = palette.accent,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }

            // ── Reply quote ────────────────────────────────────────
            message.replyTo?.let { quote ->
                ReplyQuote(
                    quote = quote,
                    onClick = { onQuoteTap(quote._id) },
                )
            }

            // ── Body: voice, images, files, video card, text ──────────
            message.voice?.let { voice ->
                VoiceBubbleView(
                    voice,
                    imageUrl,
                    isOwn,
                    message.message.msg,
                    onRequestTranscript?.let { cb ->
                        { cb(message._id) }
                    },
                    Modifier.padding(top = 2.dp),
                )
            }
            val images = message.message.images
            if (!images.isNullOrEmpty()) {
                ImagesColumn(
                    paths = images,
                    rowWidth = this@BoxWithConstraints.maxWidth,
                    imageUrl = imageUrl,
                    onImageTap = onImageTap,
                    onLongPress = {
                        onLongPress(bubbleBoundsState.value)
                    },
                    squeezeScale = squeezeScale,
                    haptic = haptic,
                )
            }
            val files = message.message.files
            if (!files.isNullOrEmpty()) {
                FilesColumn(
                    files,
                    imageUrl,
                    {
                        // Also reports the bubble's bounds, read when the long-press happens.
                        onLongPress(bubbleBoundsState.value)
                    },
                )
            }
            message.videoCard?.let { card ->
                VideoCardView(
                    card,
                    imageUrl,
                    this@BoxWithConstraints.maxWidth * BUBBLE_MAX_WIDTH_FRACTION - Spacing.md * 2,
                )
            }
            // The text body is hidden on voice and video-card messages.
            if (message.voice == null && message.videoCard == null && message.message.msg.isNotEmpty()) {
                LinkifiedText(message.message.msg)
            }

            // ── Footer: timestamp + read receipt ───────────────────
            BubbleFooter(message = message, isOwn = isOwn)
        }
    }
}

// ── Sub-components ──────────────────────────────────────────────────────────

/**
 * Reply quote chip with an accent bar on the left; tapping it invokes
 * [onClick].
 */
@Composable
private fun ReplyQuote(
    quote: TicketMessage.Reply,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp))
            .clickable(onClick = onClick)
            .background(palette.accentAlpha08)
            // Accent strip on the left edge — drawn behind the content
            // rather than as a border so it doesn't double up with the
            // outer rounded clip.
            .drawBehind {
                // A 3dp strip at x = 0, as tall as the chip.
                val strip = 3.dp.toPx()
                drawRect(
                    color = palette.accent,
                    size = Size(strip, size.height),
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val name = if (quote.isStaff) staffSenderLabel(quote.staffTitle) else quote.nickname
        Text(
            text = name,
            color = palette.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Preview falls back to a localized "Voice" / "Image" label when
        // the quoted text is empty.
        val preview = quote.message.msg.ifEmpty {
            when {
                quote.message.voice != null ->
                    stringResource(R.string.chat_voice_label)
                else -> stringResource(R.string.chat_input_image_label)
            }
        }
        Text(
            text = preview,
            color = palette.textSecondary,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
}

@Composable
private fun ImagesColumn(
    paths: List<String>,
    rowWidth: Dp,
    imageUrl: (String) -> String,
    onImageTap: (String) -> Unit,
    onLongPress: () -> Unit,
    squeezeScale: Animatable<Float, *>,
    haptic: HapticFeedback,
) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // The width is 60% of the row, capped at 280dp. A 400dp row gives 240dp; rows wider than about
    // 467dp hit the cap.
    val thumbWidth: Dp = minOf(rowWidth * 0.6f, 280.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.messageGap),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(top = 2.dp),
    ) {
        for (img in paths) {
            val url = imageUrl(img)
            // Thumbnails are 4:3 (a 240dp width gives 180dp height) and cropped to fill, with the
            // skeleton color showing until the image loads.
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(thumbWidth, thumbWidth * 0.75f)
                    .clip(RoundedCornerShape(Radius.md))
                    .background(palette.bgSkeleton)
                    // Tap opens the image; long-press squeezes the
                    // bubble and opens the message actions.
                    .pointerInput(url) {
                        detectTapGestures(
                            onTap = { onImageTap(url) },
                            onLongPress = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                scope.launch {
                                    // Squeezes the whole bubble through the shared Animatable, the
                                    // same effect as a long-press on the bubble itself.
                                    squeezeScale.animateTo(
                                        0.96f,
                                        spring(stiffness = Spring.StiffnessHigh),
                                    )
                                    squeezeScale.animateTo(
                                        1f,
                                        spring(stiffness = Spring.StiffnessMediumLow),
                                    )
                                }
                                onLongPress()
                            },
                        )
                    },
            )
        }
    }
}

@Composable
private fun BubbleFooter(
    message: TicketMessage,
    isOwn: Boolean,
) {
    val palette = LocalPalette.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
    ) {
        Text(
            text = message.message.sendTime ?: "",
            color = palette.textMuted,
            fontSize = 11.sp,
        )
        if (isOwn) {
            // Either flag being true counts as read. A null flag counts as unread.
            val read = message.readByStaff == true || message.readByUser == true
            Text(
                text = if (read) "✓✓" else "✓",
                color = if (read) palette.readStatus else palette.textMuted,
                fontSize = 12.sp,
            )
        }
    }
}

// Touch geometry for the swipe-to-reply gesture and the bubble width.
private val SWIPE_TO_REPLY_TRIGGER_DP: Dp = 52.dp
/**
 * 20dp more than the trigger, so the bubble can be pulled past the reply point before it stops.
 */
private val SWIPE_TO_REPLY_MAX_DP: Dp = 72.dp
/**
 * Bubbles, and the video card derived from it, take at most 85% of the row width.
 */
private const val BUBBLE_MAX_WIDTH_FRACTION: Float = 0.85f
