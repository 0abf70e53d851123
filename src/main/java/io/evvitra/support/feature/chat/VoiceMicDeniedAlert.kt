/*
 * Shows a full-screen dimmed overlay with a centred card explaining that microphone access was
 * refused. Tapping the backdrop or the secondary row calls onDismiss, and only the primary button
 * calls onOpenSettings. The card absorbs its own taps, so touching it never dismisses the overlay.
 * The composable keeps no visibility state, so the caller must stop composing it after either
 * callback.
 */
package io.evvitra.support.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.GlassHeroIcon
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.PrimaryButton
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

/**
 * Страница объяснения после отказа в доступе к микрофону.
 *
 * Тап по фону или кнопке «Позже» закрывает alert, но сам запрос разрешения не показывает повторно:
 * переход в настройки остаётся отдельным явным действием.
 */
@Composable
fun VoiceMicDeniedAlert(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours come from the palette of the surrounding theme, and the backdrop takes its colour at
    // 72 percent opacity so the screen behind stays faintly visible.
    val palette = LocalPalette.current
    // The shadow, the clip and the border all use this one shape, so all three follow the same
    // 24.dp corners.
    val shape = RoundedCornerShape(24.dp)
    val laterLabel = stringResource(R.string.common_actions_later)

    // The backdrop's clickable has indication set to null, so dismissing by tapping outside shows
    // no ripple. The 20.dp padding keeps the card away from the screen edges on narrow displays.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.backdrop.copy(alpha = 0.72f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn then fillMaxWidth caps the card at 420.dp on wide screens. Shadow comes before
        // clip, so it is drawn outside the rounded clip. The empty no-ripple clickable takes taps
        // on the card so they never reach the backdrop and dismiss it.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .shadow(24.dp, shape, ambientColor = Color.Black.copy(alpha = 0.45f), spotColor = Color.Black.copy(alpha = 0.45f))
                .clip(shape)
                .background(palette.bgElevated)
                .border(1.dp, palette.stroke, shape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})
                .padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassHeroIcon(icon = DSIcon.ShieldAlert, tint = palette.accent)
            Text(
                text = stringResource(R.string.chat_voice_mic_denied),
                style = DSFont.body,
                color = palette.textSecondary,
                textAlign = TextAlign.Center,
            )
            // This is the only path to settings. Its 50.dp minimum height is taller than the 44.dp
            // row below, which marks it as the main action.
            PrimaryButton(
                text = stringResource(R.string.chat_voice_open_settings),
                onClick = onOpenSettings,
                modifier = Modifier.fillMaxWidth(),
                minHeight = 50.dp,
            )
            // Unlike the backdrop, this row keeps the default ripple. The clip comes before the
            // clickable, so the ripple is bounded by the 12.dp corners. The heightIn call keeps a
            // 44.dp minimum touch target even for a short label.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = laterLabel,
                    style = DSFont.button,
                    color = palette.textSecondary,
                )
            }
        }
    }
}
