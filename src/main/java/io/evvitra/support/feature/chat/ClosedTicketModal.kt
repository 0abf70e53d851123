/*
 * Shows a full-screen overlay for a closed ticket: an almost opaque backdrop fills the space given
 * to it and takes every tap, and a card in the centre explains the state. The only way out is the
 * PrimaryButton, which calls the caller's onBack. The only state kept is a remembered interaction
 * source, and every colour is read from LocalPalette.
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.GlassHeroIcon
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.PrimaryButton
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

/**
 * Modale bloquant quand un ticket est closed. Embrumé + carte centrée avec
 * bouton retour.
 */
@Composable
fun ClosedTicketModal(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette is read once here, and the backdrop, card, texts, icon and border all take their
    // colours from it.
    val palette = LocalPalette.current
    // The shadow, clip and border share this one shape so their outlines match, so a change to the
    // radius applies to all three.
    val cardShape = RoundedCornerShape(24.dp)
    // The source is remembered so the same instance survives recomposition. With indication = null
    // and an empty onClick, the backdrop takes every tap without a ripple, so touches do not reach
    // the chat beneath.
    val noInteraction = remember { MutableInteractionSource() }
    // The padding comes after background and clickable, so the scrim and tap catching cover the
    // whole area while the card keeps a 20.dp margin from the edges.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.backdrop.copy(alpha = 0.92f))
            .clickable(
                interactionSource = noInteraction,
                indication = null,
                onClick = {},
            )
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn then fillMaxWidth caps the card at 420.dp and lets it shrink on narrow screens.
        // The shadow is applied before clip so it is not cut off. The border is drawn after the
        // background so it stays visible.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .shadow(
                    elevation = 24.dp,
                    shape = cardShape,
                    ambientColor = Color.Black.copy(alpha = 0.45f),
                    spotColor = Color.Black.copy(alpha = 0.45f),
                )
                .clip(cardShape)
                .background(palette.bgElevated)
                .border(1.dp, palette.stroke, cardShape)
                .padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassHeroIcon(icon = DSIcon.ClosedTicket, tint = palette.accent)
            // Title and subtitle sit in their own column with the smaller Spacing.sm gap, so they
            // read as one group inside the outer Spacing.lg spacing.
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title sets its size and weight inline (22.sp, bold), while the subtitle uses
                // the shared DSFont.body style.
                Text(
                    text = stringResource(R.string.chat_closed_banner_title),
                    color = palette.textPrimary,
                    style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = stringResource(R.string.chat_closed_banner_subtitle),
                    color = palette.textSecondary,
                    style = DSFont.body,
                    textAlign = TextAlign.Center,
                )
            }
            // The button fills the card's width and is at least 50.dp tall. onBack is passed
            // through unchanged, so the caller decides what going back means.
            PrimaryButton(
                text = stringResource(R.string.chat_closed_modal_back),
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                minHeight = 50.dp,
            )
        }
    }
}
