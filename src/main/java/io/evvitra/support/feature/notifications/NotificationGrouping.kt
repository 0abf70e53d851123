/*
 * Sorts notifications into Today, Yesterday and Earlier groups by their local calendar day. It
 * uses ListDateFormat.parse, so row times and section headers read timestamps the same way.
 */
package io.evvitra.support.feature.notifications

import io.evvitra.support.core.models.UserNotification
import java.time.LocalDate
import java.util.LinkedHashMap

/**
 * Buckets inbox notifications by local calendar day (Today / Yesterday / Earlier).
 */
object NotificationGrouping {
    /** Defaults to wall-clock [LocalDate.now]. */
    fun bucket(createdAt: String, today: LocalDate = LocalDate.now()): NotificationSection {
        // Unparseable timestamps and future days both land in EARLIER.
        val date = ListDateFormat.parse(createdAt) ?: return NotificationSection.EARLIER
        val day = date.toLocalDate()
        return when (day) {
            today -> NotificationSection.TODAY
            today.minusDays(1) -> NotificationSection.YESTERDAY
            else -> NotificationSection.EARLIER
        }
    }

    fun group(
        notifications: List<UserNotification>,
    ): List<NotificationSectionGroup> {
        // Read once, so every item is compared with the same day even if the loop crosses
        // midnight.
        val ref = LocalDate.now()
        val buckets = LinkedHashMap<NotificationSection, MutableList<UserNotification>>()
        for (n in notifications) {
            val section = bucket(n.createdAt, ref)
            buckets.getOrPut(section) { mutableListOf() }.add(n)
        }
        // Output follows enum declaration order, not order of first appearance. Items keep their
        // input order, and empty sections are dropped.
        return NotificationSection.entries.mapNotNull { section ->
            buckets[section]?.takeIf { it.isNotEmpty() }?.let { items ->
                NotificationSectionGroup(section, items)
            }
        }
    }
}
