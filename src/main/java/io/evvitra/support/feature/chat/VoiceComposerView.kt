/*
 * Shows the voice composer row: one glass-surfaced row that switches between recording controls
 * and draft controls on isPreview, with all state coming from the parameters and every user action
 * passed up through the callbacks. The recording path reads the elapsed time, warning flag and
 * live levels. The preview path hands the draft uri and duration to PreviewPlayer, whose
 * remembered playback controller supplies playing, progress and displayMs for the toggle glyph,
 * the scrubber and the timer. The send tile is enabled by the same condition that chooses between
 * the player and the "too short" notice.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.l10n.R

/**
 * The voice-record component shown in place of the composer while a recording
 * is active or a draft awaits sending.
 *
 * It is drawn on a glass surface. A warning hairline and a limit notice mark the
 * warning state.
 *
 * Two modes:
 *   * `isPreview = false` — recording: cancel trash (left), pulsing dot + mm:ss
 *     elapsed, a live amplitude wave (or the limit notice when warning), and a stop tile.
 *   * `isPreview = true`  — draft: delete trash (left), a play-pause + waveform
 *     scrubber + duration, and a send arrow. A "too short" notice stands in for the
 *     player when the draft is too short or has no source.
 */
@Composable
internal fun VoiceComposerView(
    isPreview: Boolean,
    hazeState: HazeState?,
    elapsedMs: Int,
    warning: Boolean,
    liveLevels: List<Int>,
    draftUri: String?,
    draftWaveform: List<Int>,
    draftDurationMs: Int,
    tooShort: Boolean,
    onCancel: () -> Unit,
    onStop: () -> Unit,
    onDelete: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The border is worked out before the mode branch, so a true warning also tints the hairline
    // in preview mode, at 55% of the warning color's alpha.
    val borderColor = if (warning) palette.warning.copy(alpha = 0.55f) else palette.strokeHairline
    val shape = RoundedCornerShape(22.dp)

    // heightIn sets only a 44dp minimum, so taller content can grow the row. Padding comes after
    // glassSurface, so the 8dp and 4dp inset falls inside the glass shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .glassSurface(
                hazeState = hazeState,
                shape = shape,
                strokeColor = borderColor,
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only isPreview picks the content. Both branches extend RowScope so their children can
        // use weight inside this Row.
        if (isPreview) {
            PreviewContent(
                draftUri = draftUri,
                draftWaveform = draftWaveform,
                draftDurationMs = draftDurationMs,
                tooShort = tooShort,
                onDelete = onDelete,
                onSend = onSend,
            )
        } else {
            // Only this branch uses elapsedMs, warning and liveLevels. The draft parameters are
            // ignored while recording.
            RecordingContent(
                elapsedMs = elapsedMs,
                warning = warning,
                liveLevels = liveLevels,
                onCancel = onCancel,
                onStop = onStop,
            )
        }
    }
}

@Composable
private fun RowScope.RecordingContent(
    elapsedMs: Int,
    warning: Boolean,
    liveLevels: List<Int>,
    onCancel: () -> Unit,
    onStop: () -> Unit,
) {
    val palette = LocalPalette.current
    // Cancel — neutral button.
    RoundIconButton(
        icon = DSIcon.Trash,
        tint = palette.textMuted,
        background = palette.fillNeutral,
        contentDescription = stringResource(R.string.chat_voice_cancel),
        onClick = onCancel,
    )

    // Live state — pulsing dot + count-up, then either the limit notice or the wave.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot and the timer sit in a Row with no weight, so they keep their natural width and
        // the middle slot takes the space left over.
        PulseDot(warning = warning)
        Text(
            text = formatVoiceDuration(elapsedMs),
            color = palette.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    // The notice and the wave both take weight(1f), so either one fills the same middle slot and
    // the stop tile stays at the right end.
    if (warning) {
        Text(
            text = stringResource(R.string.chat_voice_limit_soon),
            color = palette.warning,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
    } else {
        LiveWave(levels = liveLevels, modifier = Modifier.weight(1f))
    }

    // Stop — accent tile with a white stop-circle glyph.
    val stopLabel = stringResource(R.string.chat_voice_stop)
    // The tile is clickable with indication = null, so no ripple is drawn. The interaction source
    // is remembered so it survives recomposition.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(palette.accent, CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onStop,
            )
            .semantics(mergeDescendants = false) {
                // stopLabel is read before the semantics block because stringResource is
                // composable and this lambda is not.
                contentDescription = stopLabel
            },
        contentAlignment = Alignment.Center,
    ) {
        VoiceIconView(VoiceGlyph.StopCircle, 24.dp, Color.White)
    }
}

@Composable
private fun RowScope.PreviewContent(
    draftUri: String?,
    draftWaveform: List<Int>,
    draftDurationMs: Int,
    tooShort: Boolean,
    onDelete: () -> Unit,
    onSend: () -> Unit,
) {
    val palette = LocalPalette.current
    // Delete the draft — neutral button.
    RoundIconButton(
        icon = DSIcon.Trash,
        tint = palette.textMuted,
        background = palette.fillNeutral,
        contentDescription = stringResource(R.string.chat_voice_delete),
        onClick = onDelete,
    )

    // Player + duration, or the "too short" notice.
    if (tooShort || draftUri == null) {
        // The notice shows when the draft is too short or has no uri. The null check also
        // smart-casts draftUri to String in the else branch, which PreviewPlayer needs for its
        // non-null uri.
        Text(
            text = stringResource(R.string.chat_voice_too_short),
            color = palette.textMuted,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
    } else {
        PreviewPlayer(
            uri = draftUri,
            draftWaveform = draftWaveform,
            draftDurationMs = draftDurationMs,
            modifier = Modifier.weight(1f),
        )
    }

    // Send — accent tile, dimmed and disabled when there is nothing to send.
    val canSend = !tooShort && draftUri != null
    // canSend is the inverse of the notice condition, so send is enabled exactly when the player
    // is shown.
    val sendLabel = stringResource(R.string.chat_voice_send)
    // When canSend is false the tile drops to 0.4 alpha and clickable gets enabled = false, so
    // onSend cannot fire for a missing or too-short draft.
    Box(
        modifier = Modifier
            .size(40.dp)
            .alpha(if (canSend) 1f else 0.4f)
            .background(palette.accent, CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = canSend,
                onClick = onSend,
            )
            .semantics(mergeDescendants = false) {
                contentDescription = sendLabel
            },
        contentAlignment = Alignment.Center,
    ) {
        DSIconView(DSIcon.ArrowUp, 18.dp, Color.White)
    }
}

/** The inline draft player: play-pause, waveform scrubber and remaining duration. */
@Composable
private fun PreviewPlayer(
    uri: String,
    draftWaveform: List<Int>,
    draftDurationMs: Int,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The controller is keyed on the uri and the duration. Its playing, progress and displayMs are
    // read on every composition and drive the label, the glyph, the scrubber and the timer below.
    val controller = rememberVoicePlaybackController(src = uri, durationMs = draftDurationMs)
    // The accessibility label follows controller.playing, so it reads "pause" while playing and
    // "play" otherwise, matching the glyph.
    val toggleLabel = stringResource(
        if (controller.playing) R.string.chat_voice_pause else R.string.chat_voice_play,
    )
    val seekLabel = stringResource(R.string.chat_voice_seek)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play-pause — accent circle.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(palette.accent, CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { controller.toggle() },
                )
                .semantics(mergeDescendants = false) {
                    // toggleLabel is read outside this block for the same reason as the stop
                    // label.
                    contentDescription = toggleLabel
                },
            contentAlignment = Alignment.Center,
        ) {
            // The same playing check as the label picks Pause or Play, so the icon and its
            // description always agree.
            VoiceIconView(
                glyph = if (controller.playing) VoiceGlyph.Pause else VoiceGlyph.Play,
                size = 12.dp,
                tint = Color.White,
            )
        }

        // Waveform scrubber over the draft, driven by the local controller.
        WaveformScrubber(
            waveform = draftWaveform,
            progress = controller.progress,
            own = false,
            onSeekFraction = { controller.seek(it) },
            modifier = Modifier
                .weight(1f)
                .semantics(mergeDescendants = false) {
                    contentDescription = seekLabel
                },
        )

        // The timer text is controller.displayMs formatted by formatVoiceDuration, the same
        // formatter the recording timer uses.
        Text(
            text = formatVoiceDuration(controller.displayMs),
            color = palette.textMuted,
            fontSize = 12.sp,
        )
    }
}

/** A 40dp circular icon button with the given fill. */
@Composable
private fun RoundIconButton(
    icon: DSIcon,
    tint: Color,
    background: Color,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // This is 40dp, like the stop and send tiles, so all three circular controls line up at the
    // same size in the row.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(background, CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // this. is needed here: a bare contentDescription would resolve to the String
                // parameter of the same name, not the semantics property.
                this.contentDescription = contentDescription
            },
        contentAlignment = Alignment.Center,
    ) {
        DSIconView(icon, 18.dp, tint)
    }
}

/** A small pulsing dot — accent, or the warning color when warning. */
@Composable
private fun PulseDot(warning: Boolean) {
    val palette = LocalPalette.current
    val tint = if (warning) palette.warning else palette.accent
    // Reduce-motion freezes the dot at full opacity.
    val reduceMotion = isReduceMotionEnabled()
    // When reduce-motion is off, alpha eases from 1 to 0.3 over 700ms and then back, because of
    // RepeatMode.Reverse, giving a 1400ms cycle that repeats forever.
    val alpha = if (reduceMotion) {
        1f
    } else {
        // The infinite transition is only created in this branch, so no animation runs while
        // reduce-motion is on.
        val transition = rememberInfiniteTransition(label = "recPulse")
        transition.animateFloat(
            initialValue = 1f,
            targetValue = 0.3f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 700),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "recPulseAlpha",
        ).value
    }
    // alpha comes before background in the chain, so the fill itself fades rather than only a
    // later layer.
    Box(
        modifier = Modifier
            .size(8.dp)
            .alpha(alpha)
            .background(tint, CircleShape),
    )
}

/** The recording amplitude as accent bars; a flat placeholder when no levels are known yet. */
@Composable
private fun LiveWave(levels: List<Int>, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // The list is remembered keyed on levels, so it is rebuilt only when a different list arrives.
    // An empty list becomes 24 bars at level 8, which draws a flat line of minimum-height bars.
    val stable = remember(levels) {
        if (levels.isNotEmpty()) levels else List(24) { 8 }
    }
    Row(
        modifier = modifier.height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        stable.forEach { level ->
            val clamped = level.coerceIn(0, 100).coerceAtLeast(8)
            // The level becomes a height fraction of the 28dp row: level 8 gives 0.08, about
            // 2.24dp, and level 100 fills the full 28dp.
            val fraction = clamped / 100f
            // Each bar has weight(1f), so the bars share the width equally whatever the list
            // length, with 2dp gaps between them.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(fraction = fraction)
                    .clip(RoundedCornerShape(2.dp))
                    .background(palette.accent),
            )
        }
    }
}
