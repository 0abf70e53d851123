/*
 * Holds plain string and boolean settings in one private SharedPreferences file opened from the
 * application context, with each entry addressed by Key.
 */
package io.evvitra.support.core.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Один SharedPreferences для всего приложения.
 */
class AppPreferences(
    context: Context,
    prefsName: String = PREFS_NAME,
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun string(key: Key): String? = prefs.getString(key.raw, null)

    /**
     * Null removes the entry rather than storing it, so string() then returns null again.
     */
    fun set(value: String?, key: Key) {
        prefs.edit {
            if (value != null) putString(key.raw, value) else remove(key.raw)
        }
    }

    /**
     * Absent keys read as false, so an unset flag looks the same as one set to false.
     */
    fun bool(key: Key): Boolean = prefs.getBoolean(key.raw, false)

    fun set(value: Boolean, key: Key) {
        prefs.edit { putBoolean(key.raw, value) }
    }

    enum class Key(val raw: String) {
        CHAT_WALLPAPER("pref_chat_wallpaper"),
        APP_LOCALE("pref_app_locale"),
        KEYCHAIN_INSTALLED_MARKER("keychain_installed_marker"),
        APPEARANCE_MODE("appearance_mode"),
        ACTIVITY_HIDDEN("pref_activity_hidden"),
    }

    private companion object {
        const val PREFS_NAME = "app_preferences"
    }
}
