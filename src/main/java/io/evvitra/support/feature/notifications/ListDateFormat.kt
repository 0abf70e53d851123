/*
 * Turns stored notification timestamps into short row labels. parse reads three textual forms into
 * a local date-time. relative compares that date's day with today's date to choose a clock time, a
 * caller-supplied yesterday word, or a day-month stamp. NotificationGrouping reuses parse, so both
 * agree on which strings count as dates.
 */
package io.evvitra.support.feature.notifications

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Regex

/** Relative time for notification rows. */
object ListDateFormat {
    private val legacy = Regex("""(\d{2})\.(\d{2})\.(\d{4}),?\s+(\d{2}):(\d{2})""")
    private val hm = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    private val dayMonth = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT)
    private val dayMonthYear = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)

    /** Tries ISO instant, then ISO offset date-time, then legacy `dd.MM.yyyy[,] HH:mm`; null if none match. */
    fun parse(input: String): LocalDateTime? {
        try {
            // Zoned inputs are shifted into the device's time zone, while legacy strings are taken
            // as already local.
            return Instant.parse(input).atZone(ZoneId.systemDefault()).toLocalDateTime()
        } catch (_: Exception) {}
        try {
            return OffsetDateTime.parse(input).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        } catch (_: Exception) {}
        // The input is trimmed and must match the pattern in full. A value such as month 13 passes
        // the regex but makes LocalDateTime.of throw, which gives null.
        val m = legacy.matchEntire(input.trim()) ?: return null
        val day = m.groupValues[1]
        val month = m.groupValues[2]
        val year = m.groupValues[3]
        val h = m.groupValues[4]
        val minute = m.groupValues[5]
        return try {
            LocalDateTime.of(year.toInt(), month.toInt(), day.toInt(), h.toInt(), minute.toInt())
        } catch (_: Exception) {
            null
        }
    }

    fun relative(raw: String, yesterdayLabel: String): String {
        // Unparseable input yields an empty label. A future day within the current year falls
        // through to the dd.MM branch.
        val date = parse(raw) ?: return ""
        val today = LocalDate.now()
        val notifDay = date.toLocalDate()
        return when {
            notifDay == today -> hm.format(date)
            notifDay == today.minusDays(1) -> yesterdayLabel
            notifDay.year == today.year -> dayMonth.format(date)
            else -> dayMonthYear.format(date)
        }
    }
}
