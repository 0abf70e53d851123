/*
 * Ban record holding an optional reason and an ISO end time, parsed on each access into an Instant
 * and a permanence flag.
 */
package io.evvitra.support.core.models

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** Модель бана: { reason, until (ISO) } */
data class BanInfo(
    val reason: String?,
    val untilIso: String
) {
    /**
     * Tries Instant.parse first, then OffsetDateTime for offset forms such as +03:00; null if both
     * fail.
     */
    val until: Instant?
        get() = runCatching { Instant.parse(untilIso) }
            .getOrElse { runCatching { OffsetDateTime.parse(untilIso).toInstant() }.getOrNull() }

    /**
     * Unparsable until counts as year 0, so false; year 9999 or later means permanent.
     */
    val isPermanent: Boolean
        get() = until?.atZone(ZoneOffset.UTC)?.year ?: 0 >= 9999
}
