/*
 * Stores the user's language choice in the app's default-named shared preferences and pushes it to
 * the platform. From API 33 it uses the system locale service; below that it uses
 * AppCompatDelegate. apply saves the choice and then sets it, while applyPersisted only re-sets
 * the stored choice. effective turns any choice into a concrete "ru" or "en" tag.
 */
package io.evvitra.support.core.l10n

import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object LocaleManager {
    const val PREF_KEY = "pref_app_locale"

    /** Language tags the app offers. */
    val supportedTags: List<String> = listOf("ru", "en")

    enum class AppLocale(val storageValue: String, val tag: String?) {
        Auto("auto", null),
        Ru("ru", "ru"),
        En("en", "en");

        companion object {
            fun fromStorage(value: String?): AppLocale {
                // A null, missing or unrecognised stored value falls back to Auto, so persisted
                // always returns some entry.
                return entries.find { it.storageValue == value } ?: Auto
            }
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(
            "${context.packageName}_preferences",
            Context.MODE_PRIVATE
        )

    fun persisted(context: Context): AppLocale {
        return AppLocale.fromStorage(prefs(context).getString(PREF_KEY, null))
    }

    fun apply(context: Context, locale: AppLocale) {
        // The value is written before the locales are set, so a later persisted call reads back
        // this choice.
        prefs(context).edit().putString(PREF_KEY, locale.storageValue).apply()
        setLocales(context, locale)
    }

    fun applyPersisted(context: Context) {
        setLocales(context, persisted(context))
    }

    /** The stored tag, else "en" for an English app or system locale and "ru" otherwise. */
    fun effective(context: Context): String {
        // Auto has a null tag, so only Auto falls through to the app or default locale below.
        val stored = persisted(context).tag
        if (stored != null) return stored

        val appLocale = AppCompatDelegate.getApplicationLocales()
        val locale: Locale? =
            if (appLocale.isEmpty) Locale.getDefault() else appLocale.get(0)
        val systemTag = locale?.language ?: ""

        // Any other language, or an empty one, gives "ru"; for example, a locale of "de" yields
        // "ru".
        return if (systemTag.startsWith("en")) "en" else "ru"
    }

    private fun setLocales(context: Context, locale: AppLocale) {
        fun localeListOf(tag: String): LocaleListCompat =
            LocaleListCompat.forLanguageTags(tag)

        val list =
            if (locale.tag != null) {
                localeListOf(locale.tag)
            } else {
                // An empty list clears the app override, so the system locale applies again.
                LocaleListCompat.getEmptyLocaleList()
            }
        // AppCompatDelegate reaches the system only through an AppCompat activity, which this app
        // has none of; from API 33 the system's LocaleManager takes the list directly.
        if (Build.VERSION.SDK_INT >= 33) {
            // If the service is unavailable, the safe call skips the assignment without error.
            context.getSystemService(android.app.LocaleManager::class.java)?.applicationLocales =
                LocaleList.forLanguageTags(list.toLanguageTags())
        } else AppCompatDelegate.setApplicationLocales(list)
    }
}
