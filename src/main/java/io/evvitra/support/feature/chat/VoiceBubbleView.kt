/*
 * Renders a chat voice message as a player row above an expandable transcript panel. The row has a
 * play/pause circle, a tappable waveform, a duration and speed pill, and an optional transcript
 * toggle. VoiceBubbleView resolves the URL once and gets a playback controller for that URL and
 * duration. It feeds the controller's state into VoicePlayerRow and routes the row's callbacks
 * back to controller methods. Transcript expansion is local saveable state; the toggle either
 * requests a transcript or flips the panel, and TranscriptBlock picks shimmer, failure, text or
 * no-speech content from the status. WaveformScrubber turns tap x-positions into 0..1 seek
 * fractions and colours bars by playback progress.
 */
package io.evvitra.support.feature.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.TranscriptStatus
import io.evvitra.support.core.models.VoiceMeta

/**
 * Voice message bubble. Renders the play/pause button, waveform
 * scrubber, duration label, transcript affordance, and (when expanded) the
 * transcript block / shimmer placeholder.
 *
 * Playback state lives on [VoicePlaybackController]; an audio load error is
 * shown as its own line under the transcript panel.
 *
 * @param voice metadata for the bubble (waveform + remote URL).
 * @param resolveUrl resolves [VoiceMeta.url] to the URL used for playback.
 * @param isOwn whether this bubble is from the current user — drives the
 *   filled-vs-faded accent on the unplayed waveform bars.
 * @param transcriptText transcript text, shown once transcription is done.
 * @param onRequestTranscript invoked when the transcript toggle is tapped
 *   while the transcript is idle or failed. Null disables the request.
 */
@Composable
fun VoiceBubbleView(
    voice: VoiceMeta,
    resolveUrl: (String) -> String,
    isOwn: Boolean,
    transcriptText: String? = null,
    onRequestTranscript: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // resolveUrl runs again only when voice.url changes; passing a different resolveUrl lambda
    // with the same url keeps the earlier resolved value.
    val resolvedUrl = remember(voice.url) { resolveUrl(voice.url) }
    // The controller's playing, progress, displayMs, rate and loadError values drive the row and
    // error line below, and its toggle, seek and cycleRate methods receive the row's callbacks.
    val controller = rememberVoicePlaybackController(resolvedUrl, voice.durationMs)
    // Keyed by voice.url, so the expanded flag survives configuration changes and starts collapsed
    // again when the url changes.
    var transcriptExpanded by rememberSaveable(voice.url) { mutableStateOf(false) }
    // Chooses below between an instant show/hide of the transcript panel and the
    // AnimatedVisibility slide and fade.
    val reduceMotion = isReduceMotionEnabled()

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        VoicePlayerRow(
            playing = controller.playing,
            waveform = voice.waveform,
            progress = controller.progress,
            displayMs = controller.displayMs,
            rate = controller.rate,
            own = isOwn,
            onToggle = { controller.toggle() },
            onSeek = { controller.seek(it) },
            onCycleRate = { controller.cycleRate() },
            showTranscriptButton = voice.transcriptStatus != TranscriptStatus.NONE,
            transcriptExpanded = transcriptExpanded,
            onToggleTranscript = {
                if (voice.transcriptStatus == TranscriptStatus.IDLE ||
                    voice.transcriptStatus == TranscriptStatus.FAILED
                ) {
                    // For IDLE or FAILED, a tap only ever opens the panel and fires a request, so
                    // repeated taps in those states re-request instead of collapsing. With a null
                    // onRequestTranscript the panel still opens but nothing is requested.
                    transcriptExpanded = true
                    onRequestTranscript?.invoke()
                } else {
                    // Every other status just flips visibility without asking for a transcript.
                    transcriptExpanded = !transcriptExpanded
                }
            },
        )
        // Transcript panel: full bubble width, slides in under the player row
        // unless reduced motion is enabled.
        if (reduceMotion) {
            if (transcriptExpanded) TranscriptBlock(voice.transcriptStatus, transcriptText, isOwn)
        } else {
            AnimatedVisibility(
                visible = transcriptExpanded,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) { TranscriptBlock(voice.transcriptStatus, transcriptText, isOwn) }
        }
        // Shown whether or not the panel is expanded, reusing the transcript-failed string in the
        // muted colour.
        if (controller.loadError) {
            TranscriptLine(
                text = stringResource(R.string.chat_voice_transcript_failed),
                color = palette.textMuted,
            )
        }
    }
}

/**
 * The compact player chrome: a 36dp play/pause circle, a weighted waveform
 * scrubber, a trailing column with the duration label and a speed-cycle pill,
 * and an optional transcript-toggle pill.
 */
@Composable
fun VoicePlayerRow(
    playing: Boolean,
    waveform: List<Int>,
    progress: Float,
    displayMs: Int,
    rate: Float,
    own: Boolean,
    onToggle: () -> Unit,
    onSeek: (Float) -> Unit,
    onCycleRate: () -> Unit,
    modifier: Modifier = Modifier,
    showTranscriptButton: Boolean = false,
    transcriptExpanded: Boolean = false,
    onToggleTranscript: (() -> Unit)? = null,
) {
    val palette = LocalPalette.current
    // The description switches between the pause and play strings together with the glyph drawn
    // below, so accessibility matches what is shown.
    val playLabel = stringResource(
        if (playing) R.string.chat_voice_pause else R.string.chat_voice_play,
    )
    val seekLabel = stringResource(R.string.chat_voice_seek)
    // Computed from the current rate on each recomposition, so the pill text follows cycleRate
    // changes.
    val rateLabel = rateBadge(rate)
    val rateDesc = stringResource(R.string.chat_voice_rate)
    val transcriptDesc = stringResource(
        if (transcriptExpanded) R.string.chat_voice_hide_transcript
        else R.string.chat_voice_show_transcript,
    )

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // indication = null removes the ripple; the clickable area is the full 36dp circle.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(palette.accent, CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onToggle,
                )
                .semantics { contentDescription = playLabel },
            contentAlignment = Alignment.Center,
        ) {
            VoiceIconView(
                glyph = if (playing) VoiceGlyph.Pause else VoiceGlyph.Play,
                size = 14.dp,
                tint = Color.White,
            )
        }
        // weight(1f) gives the waveform whatever width remains after the fixed circle, the
        // duration column and the transcript pill.
        WaveformScrubber(
            waveform = waveform,
            progress = progress,
            own = own,
            onSeekFraction = onSeek,
            modifier = Modifier
                .weight(1f)
                .semantics { contentDescription = seekLabel },
        )
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = formatVoiceDuration(displayMs),
                color = palette.textMuted,
                fontSize = 11.sp,
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(palette.fillNeutral)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onCycleRate,
                    )
                    .padding(horizontal = 6.dp, vertical = 1.dp)
                    .semantics { contentDescription = rateDesc },
            ) {
                Text(
                    text = rateLabel,
                    color = palette.textSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Drawn only when the flag is set and a callback exists, so showTranscriptButton = true
        // with a null callback still hides the pill.
        if (showTranscriptButton && onToggleTranscript != null) {
            // Transcribe / hide affordance — accent fill when expanded so the
            // active state reads at a glance.
            val fill = if (transcriptExpanded) palette.accent else palette.fillNeutral
            val iconTint = if (transcriptExpanded) Color.White else palette.textSecondary
            Row(
                modifier = Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(fill)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onToggleTranscript,
                    )
                    .semantics { contentDescription = transcriptDesc },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VoiceIconView(
                    glyph = VoiceGlyph.ArrowRight,
                    size = 10.dp,
                    tint = iconTint,
                )
                Text(
                    text = "A",
                    color = iconTint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Speed badge for the rate pill. */
private fun rateBadge(rate: Float): String = when {
    // Thresholds are checked top-down: 2.0 and above give ×2, 1.5 up to below 2.0 gives ×1.5,
    // anything lower gives ×1. For example 1.75 shows ×1.5 and 1.25 shows ×1.
    rate >= 2.0f -> "×2"
    rate >= 1.5f -> "×1.5"
    else -> "×1"
}

/**
 * Waveform bars. Played (left of [progress]) fill at full accent; unplayed
 * fade to a muted tone. Tapping seeks to that fraction of the bar width.
 */
@Composable
fun WaveformScrubber(
    waveform: List<Int>,
    progress: Float,
    own: Boolean,
    onSeekFraction: (Float) -> Unit,
    modifier: Modifier = Modifier,
    barHeight: Dp = 28.dp,
) {
    val palette = LocalPalette.current
    // An empty waveform is replaced by 24 bars of value 12, which become bars at 12% of barHeight.
    val bars = remember(waveform) { if (waveform.isNotEmpty()) waveform else List(24) { 12 } }
    // Measured row width in pixels, 0 until the first layout; the tap handler reads it through
    // state to normalise offsets.
    var widthPx by remember { mutableIntStateOf(0) }
    val played = palette.accent
    // Own bubbles fade unplayed bars to a translucent accent, others to a muted text tone at 55%
    // alpha.
    val unplayed = if (own) palette.accentAlpha40 else palette.textMuted.copy(alpha = 0.55f)

    Row(
        modifier = modifier
            .height(barHeight)
            .onSizeChanged { widthPx = it.width }
            .pointerInput(bars.size) {
                detectTapGestures { offset ->
                    val w = widthPx
                    // Taps before measurement, when width is 0, are ignored to avoid dividing by
                    // zero. A tap at x = 150 on a 300px row seeks to 0.5, and offsets outside the
                    // row clamp to 0 or 1.
                    if (w > 0) onSeekFraction((offset.x / w).coerceIn(0f, 1f))
                }
            },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Truncates toward zero: with 24 bars, progress 0.5 fills indices 0..11, 0.49 gives 11.76
        // and fills 11 bars, and progress 1 fills all 24.
        val fillUpTo = (bars.size * progress).toInt()
        bars.forEachIndexed { index, value ->
            val fraction = (value.coerceIn(0, 100).coerceAtLeast(8)) / 100f
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(fraction)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (index < fillUpTo) played else unplayed),
            )
        }
    }
}

/** Transcript body, expanding under the player row. */
@Composable
private fun TranscriptBlock(status: TranscriptStatus, text: String?, isOwn: Boolean) {
    val palette = LocalPalette.current
    // Status is checked before text, so PENDING, IDLE or FAILED override any text that is present.
    // Text is consulted only for other statuses, and null or blank text falls through to the
    // no-speech line.
    when {
        // IDLE is included because tapping the toggle in IDLE expands the panel before the status
        // changes.
        status == TranscriptStatus.PENDING || status == TranscriptStatus.IDLE -> {
            // Shimmer placeholder while the transcript is pending or idle.
            ShimmerTranscribingLine()
        }
        status == TranscriptStatus.FAILED -> {
            TranscriptLine(
                text = stringResource(R.string.chat_voice_transcript_failed),
                color = palette.textMuted,
            )
        }
        !text.isNullOrBlank() -> {
            // Transcript text, rendered through LinkifiedText.
            LinkifiedText(text)
        }
        else -> {
            TranscriptLine(
                text = stringResource(R.string.chat_voice_no_speech),
                color = palette.textMuted,
            )
        }
    }
}

/**
 * Shared 12sp line for the failure, no-speech and audio load error messages.
 */
@Composable
private fun TranscriptLine(text: String, color: Color) {
    Text(text = text, color = color, fontSize = 12.sp)
}

/**
 * "Transcribing…" line with a gradient sweep across the glyphs. Collapses to
 * a static muted label when [isReduceMotionEnabled] reports reduced motion.
 */
@Composable
private fun ShimmerTranscribingLine() {
    val palette = LocalPalette.current
    val label = stringResource(R.string.chat_voice_transcribing)
    // Returning early skips creating the infinite transition, so no animation runs under reduced
    // motion.
    if (isReduceMotionEnabled()) {
        Text(text = label, color = palette.textMuted, fontSize = 12.sp)
        return
    }
    val transition = rememberInfiniteTransition(label = "voiceShimmer")
    // Phase runs linearly from 0 to 1 over 1400 ms, then jumps back to 0 and repeats.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "voiceShimmerPhase",
    )
    val muted = palette.textMuted
    val bright = palette.textSecondary
    // The stops place a bright band at phase, fading to muted 0.15 on either side, and clamping
    // keeps every stop within 0..1. Phase 0.5 gives stops 0, 0.35, 0.5, 0.65, 1; at phase 0.05 the
    // lower edge clamps to 0, matching the first stop.
    val shimmer = Brush.linearGradient(
        0f to muted,
        (phase - 0.15f).coerceIn(0f, 1f) to muted,
        phase.coerceIn(0f, 1f) to bright,
        (phase + 0.15f).coerceIn(0f, 1f) to muted,
        1f to muted,
    )
    // No color is passed, so the brush in the style paints the glyphs with the moving gradient.
    Text(
        text = label,
        fontSize = 12.sp,
        style = TextStyle(brush = shimmer),
    )
}
