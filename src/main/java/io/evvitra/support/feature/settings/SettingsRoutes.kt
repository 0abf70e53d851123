/*
 * Holds constant navigation route strings, and every value carries the same "settings/" prefix.
 */
package io.evvitra.support.feature.settings

/**
 * Top-level + account-action routes hosted by Settings.
 */
object SettingsRoutes {
    const val ROOT = "settings/root"
    const val WALLPAPER_PICKER = "settings/wallpaper-picker"
    const val LOCALE_PICKER = "settings/locale-picker"
    const val DELETE_ACCOUNT = "settings/delete-account"
}
