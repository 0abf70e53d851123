/*
 * Renders two independent notices from one SendLimitUi snapshot: a streak warning while
 * streakWarning is non-null, and a cooldown line while cooldownSeconds is above zero. Each has its
 * own AnimatedVisibility, so both can show at once, streak first. The close button only calls
 * onDismissStreak, so the warning hides only once the caller passes in state with streakWarning
 * cleared. Both draw on glassSurface with the optional hazeState.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.l10n.R

/**
 * Send-limit notices in the chat thread: the dismissible streak warning and the cooldown countdown
 * with the rate-limit rule. The streak warning is dismissed via [onDismissStreak].
 */
@Composable
fun SendLimitNotice(state: SendLimitUi, hazeState: HazeState?, onDismissStreak: () -> Unit) {
    // Read once and shared by both notices for tint, border and text colors.
    val palette = LocalPalette.current

    AnimatedVisibility(
        visible = state.streakWarning != null,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // AnimatedVisibility keeps composing its content during the exit animation, after
        // streakWarning has turned null, so the fallback still gives the title's format argument a
        // value then.
        val streak = state.streakWarning ?: 0
        // Resolved here because stringResource is composable and the semantics lambda below is
        // not.
        val dismissDesc = stringResource(R.string.chat_send_limit_dismiss)
        Row(
            Modifier.padding(bottom = Spacing.sm).fillMaxWidth().glassSurface(hazeState, RoundedCornerShape(Radius.lg),
                tint = palette.warning.copy(alpha = 0.14f), borderColor = palette.warning.copy(alpha = 0.35f))
                .padding(start = Spacing.md, top = Spacing.sm, end = Spacing.xs, bottom = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            Text("!", color = palette.warning, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Weight 1f gives the text the width left after the glyph and the 28dp button, keeping
            // the button at the end; with Alignment.Top the glyph and button stay at the top when
            // the body wraps.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stringResource(R.string.chat_send_limit_streak_title, streak),
                    color = palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.chat_send_limit_streak_body),
                    color = palette.textSecondary, fontSize = 13.sp,
                )
            }
            // Circular dismiss button.
            Box(
                Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onDismissStreak)
                    .semantics { contentDescription = dismissDesc },
                contentAlignment = Alignment.Center,
            ) {
                // The glyph is only visual; screen readers get dismissDesc from the semantics on
                // the Box.
                Text("✕", color = palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Shown independently of the streak warning, driven only by cooldownSeconds.
    AnimatedVisibility(
        visible = state.cooldownSeconds > 0,
        enter = fadeIn() + expandVertically(),
        exit = fadeOut() + shrinkVertically(),
    ) {
        // During the exit animation cooldownSeconds can already be 0, and this keeps the text at 1
        // instead. The rule below uses integer division, so windowMs 60000 gives 60 and 1500 gives
        // 1.
        val secs = state.cooldownSeconds.coerceAtLeast(1)
        // The copy depends on why the send was rejected; without a rejection it is a plain cooldown.
        val cooldown = when (state.rejected) {
            // The when covers each SendRejectKind plus null as an expression, so a new enum value
            // must get its own branch and copy.
            SendRejectKind.RETURNED ->
                stringResource(R.string.chat_send_limit_rejected_returned, secs)
            SendRejectKind.VOICE_RETRY ->
                stringResource(R.string.chat_send_limit_rejected_voice, secs)
            null -> stringResource(R.string.chat_send_limit_cooldown, secs)
        }
        // The rate-limit rule ("N messages per W seconds") is appended whenever the cooldown is shown.
        val text = cooldown + " " + stringResource(
            R.string.chat_send_limit_rule,
            state.limit.max,
            (state.limit.windowMs / 1000L).toInt(),
        )
        // Rejected sends use the warning color; a plain cooldown uses the quieter secondary text
        // color.
        val color: Color = if (state.rejected != null) palette.warning else palette.textSecondary
        // The text itself carries the glass surface, with a smaller radius and no tint, unlike the
        // streak row.
        Text(
            text,
            modifier = Modifier.padding(bottom = Spacing.sm).fillMaxWidth()
                .glassSurface(hazeState, RoundedCornerShape(Radius.md))
                .padding(horizontal = Spacing.md, vertical = 6.dp),
            color = color,
            fontSize = 12.sp,
        )
    }
}
