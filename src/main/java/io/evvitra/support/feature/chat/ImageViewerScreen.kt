/*
 * Draws a fullscreen photo whose zoom and position live in two remembered states, scaleState and
 * offset. Three writers share them: the pinch and drag loop, the double-tap animation and the
 * release snap-back animation. Two readers use them: the image's graphics layer and the backdrop
 * alpha. Whether the drag ends in onClose or a snap back is decided only when the last finger
 * lifts and the image is not zoomed. A separate showActions flag opens the action sheet, which the
 * system back button dismisses before it closes the viewer. CircleScrimButton supplies the round
 * buttons for the top controls.
 */
package io.evvitra.support.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import kotlinx.coroutines.launch

/**
 * Fullscreen image viewer:
 *  - dark backdrop fading out when the user drags the image vertically
 *  - pinch-to-zoom + double-tap zoom-in/zoom-out
 *  - drag-down past a threshold dismisses the viewer
 *  - top-right ⋮ opens the "Actions" sheet
 *
 * Position + scale are pure Compose state.
 */
@Composable
fun ImageViewerScreen(
    url: String,
    actions: List<ImageViewerAction>,
    onClose: () -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    var showActions by remember { mutableStateOf(false) }

    // The pinch loop keeps the scale between 1 and 4, and double-tap moves it to 2.5 or back to 1.
    // A value of exactly 1 means unzoomed, which switches on the dismiss drag and the dimming
    // backdrop.
    val scaleState = remember { mutableFloatStateOf(1f) }
    // Translation in pixels applied to the image. Double-tap and the snap-back both animate it
    // back toward zero.
    var offset by remember { mutableStateOf(Offset.Zero) }

    // It is compared only with a positive y offset, so only dragging down can dismiss. Dragging up
    // always snaps back.
    val dismissThresholdPx = with(density) { 80.dp.toPx() }
    val backdropFadeDistancePx = with(density) { 160.dp.toPx() }

    // System back closes the action sheet first, then the viewer.
    BackHandler {
        if (showActions) showActions = false else onClose()
    }

    // Background dims as the user drags vertically.
    val verticalDragRatio = (kotlin.math.abs(offset.y) / backdropFadeDistancePx).coerceAtMost(1f)
    // For example, a downward drag of 80dp gives a ratio of 0.5 and an alpha of 1 - 0.35 = 0.65.
    // Drags of 160dp or more bottom out at 0.3. While zoomed, the backdrop stays fully opaque
    // whatever the offset.
    val backdropAlpha = if (scaleState.floatValue > 1f) 1f else (1f - verticalDragRatio * 0.7f)

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                // Taps that miss the image are swallowed here; they don't dismiss the viewer.
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { /* swallow without dismiss */ })
                },
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(palette.backdrop.copy(alpha = backdropAlpha)),
        )

        AsyncImage(
            model = url,
            contentDescription = null,
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // These state reads happen inside the graphicsLayer block, so changes to
                        // scale or offset update the layer on every gesture frame.
                        scaleX = scaleState.floatValue
                        scaleY = scaleState.floatValue
                        translationX = offset.x
                        translationY = offset.y
                    }
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets this loop start even when another
                            // pointer handler has already consumed the down event.
                            awaitFirstDown(requireUnconsumed = false)

                            do {
                                val event = awaitPointerEvent()
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()

                                // The product is clamped. For example, 3.5 × 1.5 = 5.25 becomes 4,
                                // and pinching in at scale 1 stays at 1.
                                if (zoom != 1f) {
                                    scaleState.floatValue =
                                        (scaleState.floatValue * zoom).coerceIn(1f, 4f)
                                }
                                // When zoomed, the pan moves the image freely in both axes, with
                                // no bound on how far.
                                if (scaleState.floatValue > 1f) {
                                    offset += pan
                                } else {
                                    // When unzoomed, horizontal motion is damped to 30% while
                                    // vertical motion is kept whole. A pan of (100, 50) adds (30,
                                    // 50), so the drag mostly moves toward dismissal.
                                    offset = Offset(offset.x + pan.x * 0.3f, offset.y + pan.y)
                                }

                                if (pan != Offset.Zero || zoom != 1f) {
                                    // Only events that moved are consumed. A finger that stays
                                    // still leaves its change unconsumed, so the double-tap
                                    // detector below can still see the taps.
                                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                                }
                            } while (event.changes.any { it.pressed })

                            // Released — snap back or dismiss.
                            if (scaleState.floatValue <= 1f) {
                                // After release at scale 1, a downward offset past 80dp closes the
                                // viewer. Any smaller offset springs back.
                                if (offset.y > dismissThresholdPx) {
                                    onClose()
                                } else {
                                    // The release position is captured so the spring can scale it
                                    // from t = 1 down to 0. For example, a start y of 50px is at
                                    // 25px when t = 0.5.
                                    val start = offset
                                    // The animation runs in the composition's coroutine scope, so
                                    // this gesture block can finish and wait for the next gesture
                                    // while the image settles.
                                    scope.launch {
                                        animate(1f, 0f, animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f)) { t, _ ->
                                            offset = Offset(start.x * t, start.y * t)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onDoubleTap = {
                                val target = if (scaleState.floatValue > 1f) 1f else 2.5f
                                val from = scaleState.floatValue
                                val startOff = offset
                                scope.launch {
                                    // The scale is interpolated from its current value to the
                                    // target, and the offset shrinks toward zero. Going from 1 to
                                    // 2.5, t = 0.5 gives a scale of 1.75. Any zoom above 1 returns
                                    // to 1.
                                    animate(0f, 1f, animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f)) { t, _ ->
                                        scaleState.floatValue = from + (target - from) * t
                                        offset = Offset(startOff.x * (1f - t), startOff.y * (1f - t))
                                    }
                                }
                            },
                        )
                    },
            contentScale = ContentScale.Fit,
        )

        // Top controls: close on the left, actions on the right.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = Spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleScrimButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = Color.White,
                )
            }
            // The ⋮ button appears only when actions exist, so the sheet is never opened empty.
            if (actions.isNotEmpty()) {
                CircleScrimButton(
                    onClick = { showActions = true },
                    contentDescription = stringResource(R.string.chat_a11y_more_actions),
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }
        }

        if (showActions) {
            // Picking an action hides the sheet, then closes the viewer, then runs that action's
            // handler. Dismissing the sheet only hides it.
            ImageViewerActionSheet(
                actions = actions,
                onActionPicked = { action ->
                    showActions = false
                    onClose()
                    action.handler()
                },
                onDismissRequest = { showActions = false },
            )
        }
    }
}

/**
 * Draws a 38dp circular button with a shadow, whose click shows no ripple because indication is
 * null. The caller's content is centred inside it. An accessibility label is attached only when
 * contentDescription is non-null.
 */
@Composable
private fun CircleScrimButton(
    onClick: () -> Unit,
    contentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    // Translucent black circle with a thin light border, drawn over the photo.
    Box(
        modifier =
            Modifier
                .size(38.dp)
                .shadow(elevation = 4.dp, shape = CircleShape)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                .border(0.5.dp, Color.White.copy(alpha = 0.12f), CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .then(
                    if (contentDescription != null) {
                        Modifier.semantics { this.contentDescription = contentDescription }
                    } else {
                        // With no description, plain Modifier is passed to then, which leaves the
                        // chain unchanged.
                        Modifier
                    },
                ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
