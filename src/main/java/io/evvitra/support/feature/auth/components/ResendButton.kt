/*
 * Shows a full-width, 44dp-high tap target for resending a one-time code, counting down to a
 * deadline in epoch milliseconds before it becomes tappable. A clock value in Compose state is
 * refreshed by a coroutine, and each refresh recomposes the remaining seconds, the enabled flag
 * and the label. While a resend is in progress, a spinner replaces the label and taps are ignored.
 * Callers supply the deadline and in-progress flag; the button only reports taps through onClick.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.feature.auth.R
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun ResendButton(
    deadlineMillis: Long,
    isResending: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // Held in state so that each write from the ticking loop recomposes the countdown text.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks the clock until the deadline passes.
    LaunchedEffect(deadlineMillis) {
        // Keyed on deadlineMillis, so a new deadline cancels this loop and starts a fresh one;
        // after the deadline is reached no further recompositions are driven.
        while (true) {
            now = System.currentTimeMillis()
            if (now >= deadlineMillis) break
            delay(500)
        }
    }
    // Rounding up keeps the label from showing 00:00 while time remains: 1200 ms left gives 2
    // seconds, and any time past the deadline clamps to 0.
    val remainingSeconds =
        maxOf(0, kotlin.math.ceil((deadlineMillis - now) / 1000.0).toInt())
    val enabled = remainingSeconds <= 0

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(enabled = enabled && !isResending, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The resending check comes first, so the spinner wins even when the countdown has
        // finished.
        when {
            isResending -> CircularProgressIndicator(Modifier.size(20.dp), color = palette.accent, strokeWidth = 2.dp)
            enabled -> Text(stringResource(R.string.auth_otp_resend), color = palette.accent, style = DSFont.body)
            else -> {
                val minutes = remainingSeconds / 60
                val seconds = remainingSeconds % 60
                // Locale.US keeps the digits in ASCII regardless of device locale; 75 seconds
                // formats as 01:15.
                val time = String.format(Locale.US, "%02d:%02d", minutes, seconds)
                Text(
                    stringResource(R.string.auth_otp_resend_cooldown, time),
                    color = palette.textMuted,
                    style = DSFont.body,
                )
            }
        }
    }
}
