/*
 * Turns timestamp strings into short list labels relative to the device's current date. parse
 * tries each accepted shape in turn, converting zoned inputs to the system zone, and relative
 * picks a formatter from how far the parsed date is from today, returning an empty string when
 * parsing fails.
 */
package io.evvitra.support.feature.activity

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Today shows HH:mm, yesterday uses the given label, earlier dates show dd.MM
 * (same year) or dd.MM.yyyy.
 *
 * Parses ISO-8601 instants and offset date-times, falling back to the
 * "dd.MM.yyyy, HH:mm" shape matched with a regex.
 */
object ListDateFormat {
    /**
     * The comma is optional and any whitespace may follow it; matchEntire on trimmed input rejects
     * extra text.
     */
    private val legacy = Regex("(\\d{2})\\.(\\d{2})\\.(\\d{4}),?\\s+(\\d{2}):(\\d{2})")
    private val hm = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    private val dayMonth = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT)
    private val dayMonthYear = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)

    fun parse(input: String): LocalDateTime? = try {
        Instant.parse(input).atZone(ZoneId.systemDefault()).toLocalDateTime()
    } catch (e: Exception) {
        try {
            OffsetDateTime.parse(input).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        } catch (e: Exception) {
            val m = legacy.matchEntire(input.trim()) ?: return null
            val (dd, mm, yyyy, hh, mi) = m.destructured
            try {
                // Digits that match but form no real date, such as month 13, make of throw, so
                // parse returns null.
                LocalDateTime.of(yyyy.toInt(), mm.toInt(), dd.toInt(), hh.toInt(), mi.toInt())
            } catch (e: Exception) {
                null
            }
        }
    }

    fun relative(raw: String, yesterdayLabel: String): String {
        val dt = parse(raw) ?: return ""
        val today = LocalDate.now()
        val date = dt.toLocalDate()
        return when {
            date == today -> hm.format(dt)
            date == today.minusDays(1) -> yesterdayLabel
            date.year == today.year -> dayMonth.format(dt)
            else -> dayMonthYear.format(dt)
        }
    }
}
