/*
 * Renders transient toast messages. ToastView draws one ToastData as a glass-surfaced row with a
 * kind-specific icon and tint. ToastHost reads the current toast from a ToastCenter and animates
 * that view in and out near the top of the screen. The host keeps its own copy of the last toast
 * so the content survives after the center clears it.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.HazeState

@Composable
fun ToastView(
    toast: ToastData,
    hazeState: HazeState? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // Error and Info share the InfoCircle icon and differ only in tint, so color is the only
    // visual cue telling them apart.
    val (icon, color) = when (toast.kind) {
        ToastKind.Success -> DSIcon.CheckCircle to palette.success
        ToastKind.Error -> DSIcon.InfoCircle to palette.errorText
        ToastKind.Info -> DSIcon.InfoCircle to palette.textSecondary
    }
    Row(
        modifier = modifier
            .glassSurface(
                state = hazeState,
                shape = RoundedCornerShape(Radius.md),
                borderColor = palette.strokeOverlay,
            )
            .padding(horizontal = Spacing.lg, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DSIconView(icon, size = 18.dp, tint = color)
        Text(
            text = toast.message,
            color = palette.textPrimary,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
    }
}

@Composable
fun ToastHost(
    center: ToastCenter,
    hazeState: HazeState? = null,
    modifier: Modifier = Modifier,
) {
    // A null value means no toast is active, and it drives the visibility below. Collection pauses
    // while the lifecycle is below its active state.
    val toast by center.current.collectAsStateWithLifecycle()
    // Keeps the last toast so it stays visible during the exit animation.
    var shown by remember { mutableStateOf<ToastData?>(null) }
    // This runs during composition, so each non-null emission replaces shown. A null emission
    // leaves shown untouched.
    toast?.let { shown = it }
    // The slide lambdas take pixels, so the offset is converted here. A negative value makes entry
    // start 20dp above the resting spot and exit move 20dp upward.
    val offpx = with(LocalDensity.current) { (-20).dp.roundToPx() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Visibility follows the live toast, while the content follows shown. This lets the exit
        // fade and slide still draw the last message.
        AnimatedVisibility(
            visible = toast != null,
            enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { offpx },
            exit = fadeOut(tween(200)) + slideOutVertically(tween(200)) { offpx },
        ) {
            shown?.let { ToastView(it, hazeState = hazeState) }
        }
    }
}
