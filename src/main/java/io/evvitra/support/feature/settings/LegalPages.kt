/*
 * Builds locale-dependent legal page URLs and opens them in a Custom Tab tinted with the caller's
 * toolbar color; url turns a page slug and a Russian flag into a path, and open derives that flag
 * from the effective locale before launching.
 */
package io.evvitra.support.feature.settings

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import io.evvitra.support.core.l10n.LocaleManager

/**
 * Helpers для открытия legal-страниц в Custom Tabs.
 *
 * Локаль — выбираем /ru или root path в зависимости от [LocaleManager.effective].
 */
object LegalPages {
    const val BASE = "https://tickets.vendor.example/legal"

    fun url(page: LegalPage, isRussian: Boolean): String {
        val slug = page.slug
        // For example, Privacy with isRussian=true gives BASE/ru/privacy, otherwise BASE/privacy.
        return if (isRussian) "$BASE/ru/$slug" else "$BASE/$slug"
    }

    fun open(context: Context, page: LegalPage, toolbarColor: Color) {
        val params = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(toolbarColor.toArgb())
            .build()
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(params)
            .setShowTitle(true)
            .setCloseButtonPosition(CustomTabsIntent.CLOSE_BUTTON_POSITION_START)
            .build()
        // Only an effective locale of exactly "ru" picks the Russian path.
        val isRussian = LocaleManager.effective(context) == "ru"
        // Any exception from launching, such as no app able to open the link, is swallowed and
        // open returns quietly.
        runCatching {
            intent.launchUrl(context, Uri.parse(url(page, isRussian)))
        }
    }
}
