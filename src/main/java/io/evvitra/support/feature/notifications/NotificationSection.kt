/*
 * Defines the three inbox sections and draws their headers. Each entry carries the string resource
 * shown above its group.
 */
package io.evvitra.support.feature.notifications

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.l10n.R

/**
 * Entry order matters, because NotificationGrouping.group emits sections in this declaration
 * order.
 */
enum class NotificationSection(@StringRes val titleKey: Int) {
    TODAY(R.string.notifications_section_today),
    YESTERDAY(R.string.notifications_section_yesterday),
    EARLIER(R.string.notifications_section_earlier),
}

/**
 * Section label shown above a group of notification rows, in a muted, uppercase style.
 */
@Composable
internal fun NotificationSectionHeader(section: NotificationSection, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    // Kotlin's uppercase() uses locale-independent casing rules, so the localized label is not
    // upper-cased by the device language's rules.
    Text(
        text = stringResource(section.titleKey).uppercase(),
        modifier = modifier.fillMaxWidth(),
        color = palette.textMuted,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
        fontSize = 11.sp,
    )
}
