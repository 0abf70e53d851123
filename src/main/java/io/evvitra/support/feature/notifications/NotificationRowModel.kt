/*
 * Flattens a UserNotification plus a preformatted time string into the values a row displays.
 */
package io.evvitra.support.feature.notifications

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.models.UserNotification

data class NotificationRowModel(
    val id: String,
    val title: String,
    val body: String,
    val time: String,
    val isRead: Boolean,
    val glyph: DSIcon,
    val ticketId: String?,
) {
    val showsChevron: Boolean get() = ticketId != null

    companion object {
        fun from(n: UserNotification, time: String): NotificationRowModel {
            // An empty ticketId entry counts as absent, so showsChevron stays false for it.
            val tid = n.data?.get("ticketId")?.takeIf { it.isNotEmpty() }
            return NotificationRowModel(
                id = n.id,
                title = n.title,
                body = n.body,
                time = time,
                isRead = n.isRead,
                glyph = when {
                    // The first match wins. Any ticket id gives Message, even for a system
                    // notification. A system kind or source gives InfoCircle, and everything else
                    // gets Bell.
                    tid != null -> DSIcon.Message
                    n.type == UserNotification.Kind.TICKET -> DSIcon.Message
                    n.type == UserNotification.Kind.SYSTEM || n.source == UserNotification.Source.SYSTEM -> DSIcon.InfoCircle
                    else -> DSIcon.Bell
                },
                ticketId = tid,
            )
        }
    }
}
