/*
 * Full-screen blocking overlay that shows why an account is banned and when the ban lifts.
 * BanModal keeps a `now` state that a loop refreshes every second; passing it down to UntilCard
 * and countdownText makes the countdown recompose on each tick. Once a timed ban's end has passed,
 * the same loop calls onExpired so the caller can recheck the ban, with a throttle held in
 * lastRecheck. Permanent bans show a fixed label and never trigger onExpired.
 */
package io.evvitra.support

import android.text.format.DateFormat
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.BanInfo
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun BanModal(ban: BanInfo, onExpired: () -> Unit) {
    val palette = LocalPalette.current
    // Refreshed by the loop below; because UntilCard reads it, every update redraws the countdown.
    var now by remember { mutableStateOf(Instant.now()) }
    // Starting at EPOCH makes the first recheck after expiry fire at once. It is keyed on ban, so
    // a new BanInfo resets the throttle. It is only read inside the effect, so changing it causes
    // no recomposition.
    val lastRecheck = remember(ban) { mutableStateOf(Instant.EPOCH) }
    // Keyed on ban: a new ban cancels this loop and starts a fresh one. The loop ends only when
    // the modal leaves composition.
    LaunchedEffect(ban) {
        while (true) {
            now = Instant.now()
            val until = ban.until
            // Once the ban end has passed, ask for a recheck at most every 15 seconds.
            if (!ban.isPermanent && until != null && !now.isBefore(until)) {
                // Example: on the first tick after expiry the gap from EPOCH is huge, so it fires.
                // The next 14 ticks are skipped, and it fires again about 15 seconds later.
                if (Duration.between(lastRecheck.value, now).seconds >= 15) {
                    lastRecheck.value = now
                    onExpired()
                }
            }
            // A one-second tick matches the countdown's finest unit, seconds.
            delay(1_000)
        }
    }

    val shape = RoundedCornerShape(24.dp)
    // An empty click handler with no indication consumes taps on the backdrop, so they don't reach
    // the UI underneath and show no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.backdrop.copy(alpha = 0.9f))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = { },
            )
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxWidth followed by widthIn caps the card at 420dp on wide screens. The shadow is
        // applied before clip so the clip does not cut it off.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .shadow(24.dp, shape = shape, ambientColor = Color.Black.copy(alpha = 0.45f), spotColor = Color.Black.copy(alpha = 0.45f))
                .clip(shape)
                .background(palette.bgElevated)
                .border(1.dp, palette.stroke, shape)
                .padding(Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            GlassHeroIcon(DSIcon.ShieldAlert, tint = palette.error)

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                Text(stringResource(R.string.ban_title), style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold), color = palette.textPrimary, textAlign = TextAlign.Center)
                Text(stringResource(R.string.ban_subtitle), style = DSFont.body, color = palette.textSecondary, textAlign = TextAlign.Center)
            }

            // The reason card is left out entirely when the ban has no reason.
            ban.reason?.let { ReasonCard(it) }
            UntilCard(ban, now)
        }
    }
}

@Composable
private fun ReasonCard(reason: String) {
    val palette = LocalPalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.md))
            .background(palette.accentAlpha08),
    ) {
        // matchParentSize gives this box the card's full height. wrapContentWidth(Start) then
        // width(3dp) narrows it to a 3dp accent stripe along the left edge.
        Box(
            modifier = Modifier
                .matchParentSize()
                .wrapContentWidth(Alignment.Start)
                .width(3.dp)
                .background(palette.accent)
                .align(Alignment.CenterStart),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Text(
                stringResource(R.string.ban_reason_label).uppercase(Locale.ROOT),
                style = DSFont.caption.copy(letterSpacing = 0.5.sp, fontWeight = FontWeight.SemiBold),
                color = palette.accent,
            )
            Text(reason, style = DSFont.body, color = palette.textPrimary)
        }
    }
}

@Composable
private fun UntilCard(ban: BanInfo, now: Instant) {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.md))
            .background(palette.fillNeutral)
            .padding(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Text(
            stringResource(R.string.ban_lifted_label).uppercase(Locale.ROOT),
            style = DSFont.caption.copy(letterSpacing = 0.5.sp, fontWeight = FontWeight.SemiBold),
            color = palette.textSecondary,
        )
        // A permanent ban has no end, so neither the countdown nor the end date is shown.
        if (ban.isPermanent) {
            Text(
                stringResource(R.string.ban_forever),
                style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                color = palette.textPrimary,
            )
        } else {
            // The tnum feature gives digits equal widths, so the text does not shift as the
            // seconds change.
            Text(
                countdownText(now, ban),
                style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"),
                color = palette.textPrimary,
            )
            Text(
                untilDateText(ban),
                style = DSFont.small,
                color = palette.textMuted,
            )
        }
    }
}

@Composable
private fun countdownText(now: Instant, ban: BanInfo): String {
    val context = LocalContext.current
    // A missing end, or one already reached, shows the checking text. This matches when BanModal
    // starts calling onExpired.
    val until = ban.until ?: return stringResource(R.string.ban_checking_lift)
    val delta = Duration.between(now, until)
    if (delta.seconds <= 0) return stringResource(R.string.ban_checking_lift)

    val s = delta.seconds
    // Splits the remaining seconds into days, hours, minutes and seconds. Example: s = 90061 gives
    // 1 day (86400), and the remaining 3661 gives 1 hour, 1 minute and 1 second.
    val components = listOf(
        s / 86_400 to R.string.ban_countdown_days,
        s % 86_400 / 3_600 to R.string.ban_countdown_hours,
        s % 3_600 / 60 to R.string.ban_countdown_minutes,
        s % 60 to R.string.ban_countdown_seconds,
    )
    // dropWhile removes only leading zero units, and take(3) keeps at most the three largest that
    // remain. For 90061 that is days, hours and minutes, with seconds dropped. For 3725 it is 1
    // hour, 2 minutes and 5 seconds. A zero in the middle is kept: 86405 gives 1 day, 0 hours and
    // 0 minutes.
    return components
        .dropWhile { it.first == 0L }
        .take(3)
        .joinToString(" ") { (value, res) ->
            context.getString(res, value.toInt())
        }
}

@Composable
private fun untilDateText(ban: BanInfo): String {
    val context = LocalContext.current
    // Gives an empty string when the ban has no end time.
    val until = ban.until ?: return ""
    // Uses the first, highest-priority locale from the current configuration.
    val locale = context.resources.configuration.locales[0]
    // Turns the skeleton of day, month, year, hour and minute into that locale's own field order
    // and separators.
    val pattern = DateFormat.getBestDateTimePattern(locale, "ddMMyyyyHHmm")
    // An Instant carries no zone, so it is rendered in the device's default zone.
    val formatter = DateTimeFormatter.ofPattern(pattern, locale).withZone(ZoneId.systemDefault())
    return "${stringResource(R.string.ban_until_prefix)} ${formatter.format(until)}"
}
