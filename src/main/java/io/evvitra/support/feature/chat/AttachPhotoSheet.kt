/*
 * Builds a bottom attach menu whose entry and exit both follow one boolean, presented. It starts
 * false and flips to true after the first frame, so the scrim alpha and the sheet offset animate
 * in from their hidden values. The scrim, the cancel capsule and every option row all go through
 * the local dismissSheet. It clears presented, waits out the exit and only then calls the chosen
 * callback and onDismiss. AttachOption draws one tappable row with its own press feedback, and the
 * sheet and its icon circles share the caller's HazeState for the glass effect.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.chrisbanes.haze.HazeState

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.l10n.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * "Add photos" sheet for the composer: Photo Library, Camera (only when available) and Files.
 *
 * Presented as an in-tree animated overlay: a dimmed scrim plus a glass sheet that slides up from
 * the bottom. Every choice first animates the sheet out, then runs the chosen action and dismisses.
 */
@Composable
internal fun AttachPhotoSheet(
    hazeState: HazeState,
    isCameraAvailable: Boolean,
    onLibrary: () -> Unit,
    onCamera: () -> Unit,
    onFiles: () -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    // This scope belongs to the composable, so if the sheet leaves composition before the 230 ms
    // delay ends, the launched coroutine is cancelled and neither the action nor onDismiss runs.
    val scope = rememberCoroutineScope()
    // Remembered per instance, so the entry animation plays each time the sheet enters
    // composition; starting at false gives the animations a hidden first frame to move away from.
    var presented by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once after the first composition, so frame one draws with alpha 0
    // and a 640 dp offset, and later frames animate toward 0.18 and 0 dp.
    LaunchedEffect(Unit) { presented = true }
    val targetScrimAlpha = if (presented) 0.18f else 0f
    val scrimAlpha by animateFloatAsState(
        targetValue = targetScrimAlpha,
        animationSpec = tween(durationMillis = 220),
        label = "attach-scrim",
    )
    // The hidden position is a fixed 640 dp downward translation, not the measured height of the
    // sheet.
    val targetOffsetDp = if (presented) 0.dp else 640.dp
    // A damping ratio of 0.86 is below 1, so the sheet can overshoot 0 dp slightly before it
    // settles; unlike the 220 ms scrim tween, the spring has no fixed duration.
    val offsetDp by animateDpAsState(
        targetValue = targetOffsetDp,
        animationSpec = spring(
            dampingRatio = 0.86f,
            stiffness = 220f,
        ),
        label = "attach-offset",
    )

    // Hides the sheet, waits for the exit animation, then runs the optional action and dismisses.
    fun dismissSheet(after: (() -> Unit)?) {
        // A tap during the exit animation finds the sheet already hidden and does nothing.
        if (!presented) return
        // Clearing presented retargets both animations together: the scrim fades to 0 over 220 ms
        // and the sheet springs back down to 640 dp.
        presented = false
        scope.launch {
            // 230 ms is 10 ms longer than the scrim tween, so the fade is done before the action
            // runs; the spring ends by physics rather than on a timer and may still be moving
            // here.
            delay(230)
            // The action runs before onDismiss, so whatever onLibrary, onCamera or onFiles starts
            // is issued while this overlay is still in the tree.
            after?.invoke()
            onDismiss()
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Dim scrim — tap to dismiss.
        val scrimSource = remember { MutableInteractionSource() }
        // The scrim covers the whole screen under the sheet; passing its own interaction source
        // with indication = null dismisses on tap with no ripple, and no action runs.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(scrimSource, indication = null) { dismissSheet(null) },
        )

        // Outer padding and navigationBarsPadding set where the sheet rests; glassSurface comes
        // after graphicsLayer so the glass moves with the slide, and the inner padding after it
        // insets only the content.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = Spacing.sm)
                .padding(bottom = Spacing.sm)
                .navigationBarsPadding()
                .graphicsLayer { translationY = with(density) { offsetDp.toPx() } }
                .glassSurface(
                    hazeState = hazeState,
                    shape = RoundedCornerShape(32.dp),
                    tint = palette.surfaceOverlay,
                    border = palette.strokeOverlay,
                )
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Grip handle.
            Box(
                Modifier
                    .padding(top = Spacing.sm)
                    .size(width = 40.dp, height = 5.dp)
                    .background(
                        palette.textMuted.copy(alpha = 0.5f),
                        RoundedCornerShape(2.5.dp),
                    ),
            )
            Text(
                stringResource(R.string.chat_attach_title),
                color = palette.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                AttachOption(
                    hazeState = hazeState,
                    icon = DSIcon.PhotoStack,
                    title = stringResource(R.string.chat_attach_library),
                    subtitle = stringResource(R.string.chat_attach_library_sub),
                    onClick = { dismissSheet(onLibrary) },
                )
                // When the camera is unavailable, the row is left out completely, and spacedBy
                // spaces only the two rows that remain.
                if (isCameraAvailable) {
                    AttachOption(
                        hazeState = hazeState,
                        icon = DSIcon.Camera,
                        title = stringResource(R.string.chat_attach_camera),
                        subtitle = stringResource(R.string.chat_attach_camera_sub),
                        onClick = { dismissSheet(onCamera) },
                    )
                }
                AttachOption(
                    hazeState = hazeState,
                    icon = DSIcon.Folder,
                    title = stringResource(R.string.chat_attach_files),
                    subtitle = stringResource(R.string.chat_attach_files_sub),
                    onClick = { dismissSheet(onFiles) },
                )
            }

            // Cancellation is a full pill capsule.
            val cancelSource = remember { MutableInteractionSource() }
            // Pressing the capsule drops its alpha to 0.6 instead of showing a ripple; the change
            // is immediate, not animated.
            val isCancelPressed by cancelSource.collectIsPressedAsState()
            Box(
                modifier = Modifier
                    .padding(top = Spacing.xs)
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .alpha(if (isCancelPressed) 0.6f else 1f)
                    .glassSurface(
                        hazeState = hazeState,
                        shape = RoundedCornerShape(50),
                        border = palette.strokeOverlay,
                    )
                    .clickable(cancelSource, indication = null) { dismissSheet(null) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.common_actions_cancel),
                    color = palette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** One option row: press animation, icon, title, subtitle. */
@Composable
private fun AttachOption(
    hazeState: HazeState,
    icon: DSIcon,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // Each row gets its own interaction source, so only the row being pressed dims and shrinks.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isPressed) 0.6f else 1f)
            .graphicsLayer {
                val scale = if (isPressed) 0.98f else 1f
                scaleX = scale
                scaleY = scale
            }
            .clickable(interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = Spacing.xs, vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(50.dp)
                .glassSurface(
                    hazeState = hazeState,
                    shape = CircleShape,
                    border = palette.strokeOverlay,
                ),
            contentAlignment = Alignment.Center,
        ) { DSIconView(icon, size = 20.dp, tint = palette.accent) }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = palette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                subtitle,
                color = palette.textMuted,
                fontSize = 13.sp,
            )
        }
        DSIconView(DSIcon.ChevronRight, size = 13.dp, tint = palette.textMuted)
    }
}
