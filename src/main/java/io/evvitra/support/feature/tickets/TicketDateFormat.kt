package io.evvitra.support.feature.tickets

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Parses ticket date strings and formats them for display relative to "now":
 *
 *  - today      → `HH:mm`     ("14:37")
 *  - yesterday  → the caller-supplied label
 *  - this year  → `dd.MM`     ("09.05")
 *  - older      → `dd.MM.yyyy` ("09.05.2025")
 *
 * Strings in the "dd.MM.yyyy, HH:mm" form are still accepted as a fallback.
 */
object TicketDateFormat {

    /**
     * The comma is optional but whitespace is required, so "10.05.2026 14:37" also matches.
     */
    private val legacyRegex = Regex("""^(\d{2})\.(\d{2})\.(\d{4}),?\s+(\d{2}):(\d{2})$""")
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
    private val dayMonthFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM", Locale.US)
    private val fullDateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.US)

    /**
     * Parses an ISO-8601 timestamp ("2026-05-10T14:37:00Z") or a legacy
     * string ("10.05.2026, 14:37"). Returns null when nothing matches.
     */
    fun parse(raw: String, zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // A successful parse returns from parse directly. A thrown parse error is swallowed and
        // the next format is tried.
        runCatching { return Instant.parse(trimmed).atZone(zone) }
        // Parses strings with an explicit offset such as "+03:00", then shifts them into the
        // target zone.
        runCatching { return OffsetDateTime.parse(trimmed).toInstant().atZone(zone) }

        val legacy = legacyRegex.find(trimmed) ?: return null
        val (day, month, year, hour, minute) = legacy.destructured
        // The regex accepts impossible values like month 13 or hour 25. LocalDateTime.of throws on
        // those, which yields null.
        return runCatching {
            LocalDateTime.of(
                year.toInt(),
                month.toInt(),
                day.toInt(),
                hour.toInt(),
                minute.toInt(),
            ).atZone(zone)
        }.getOrNull()
    }

    /**
     * Compact relative label for the ticket list. The yesterday text is
     * localized by the caller via the [yesterdayLabel] argument; today and
     * this-year use raw numeric formatters.
     */
    fun listLabel(raw: String, yesterdayLabel: String, now: ZonedDateTime = ZonedDateTime.now()): String {
        val zone = now.zone
        // Parsing in now's zone means both dates fall on the same calendar. An unparseable string
        // gives an empty label.
        val parsed = parse(raw, zone) ?: return ""
        val ticketDate = parsed.toLocalDate()
        val today = now.toLocalDate()

        return when {
            ticketDate == today -> timeFormatter.format(parsed)
            // This is checked before the year test, so a Dec 31 ticket seen on Jan 1 shows the
            // yesterday label, not a full date.
            ticketDate == today.minusDays(1) -> yesterdayLabel
            ticketDate.year == today.year -> dayMonthFormatter.format(parsed)
            else -> fullDateFormatter.format(parsed)
        }
    }
}
