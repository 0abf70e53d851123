package io.evvitra.support.feature.notifications

import androidx.annotation.StringRes
import io.evvitra.support.core.l10n.R

/**
 * Declaration order is the section display order used by NotificationGrouping.group.
 */
enum class NotificationSection(@StringRes val titleKey: Int) {
    TODAY(R.string.notifications_section_today),
    YESTERDAY(R.string.notifications_section_yesterday),
    EARLIER(R.string.notifications_section_earlier),
}
