/*
 * Pairs one section with the notifications NotificationGrouping placed in it.
 */
package io.evvitra.support.feature.notifications

import io.evvitra.support.core.models.UserNotification

data class NotificationSectionGroup(
    val section: NotificationSection,
    val items: List<UserNotification>,
)
