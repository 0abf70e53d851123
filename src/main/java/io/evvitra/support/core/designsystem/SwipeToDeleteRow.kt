/*
 * Lays a row's content over a delete panel pinned to its right edge. Dragging the content left
 * slides it up to the panel width plus 24 dp, and releasing springs it open or shut. One
 * Animatable holds the horizontal offset. The drag callback, the snap helper and the tap overlay
 * all write to it through coroutines launched in the same remembered scope. Clicking the panel
 * calls onDelete, and while the row is displaced a tap on the content closes it instead.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** A destructive row that reveals an in-row delete action on swipe. */
@Composable
fun SwipeToDeleteRow(
    deleteLabel: String,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val actionWidth = 92.dp
    // Offsets are in pixels, so the dp widths are converted with the current density. At density 2
    // the panel is 184 px and the drag limit of 116 dp is 232 px, so the row can overshoot the
    // panel before settling.
    val actionWidthPx = with(density) { actionWidth.toPx() }
    val maxDragPx = with(density) { (actionWidth + 24.dp).toPx() }
    // Zero means closed and negative values mean shifted left; remember keeps the offset across
    // recompositions.
    val offsetX = remember { Animatable(0f) }

    // Animates the row either fully open (action revealed) or back to closed.
    fun snap(open: Boolean) {
        scope.launch {
            offsetX.animateTo(
                targetValue = if (open) -actionWidthPx else 0f,
                animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
            )
        }
    }

    // clipToBounds keeps the shifted content from drawing outside the row.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds(),
    ) {
        // Drawn first, the panel lies beneath the sliding content and shows only where the content
        // has moved off it.
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Column(
                modifier = Modifier
                    .width(actionWidth)
                    .fillMaxHeight()
                    .background(p.error)
                    .clickable { onDelete() },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DSIconView(
                    name = DSIcon.Trash,
                    size = 18.dp,
                    tint = Color.White,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = deleteLabel,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        // On release the row opens only if dragged past half the panel width. At 184 px, an offset
        // of -100 px opens it (100 > 92), while -80 px closes it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(p.bgBase)
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch {
                            // Clamping each step to the range -maxDragPx to 0 stops the row moving
                            // right of rest or past the overshoot limit. snapTo jumps without
                            // animation so the content follows the finger.
                            offsetX.snapTo((offsetX.value + delta).coerceIn(-maxDragPx, 0f))
                        }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        snap(open = -offsetX.value > actionWidthPx / 2f)
                    },
                ),
        ) {
            content()

            // The overlay exists only while the row is displaced. It sits above the content and
            // turns taps into a close.
            if (offsetX.value != 0f) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { snap(open = false) })
                        },
                )
            }
        }
    }
}
