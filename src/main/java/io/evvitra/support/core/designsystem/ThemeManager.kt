package io.evvitra.support.core.designsystem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

/**
 * Persists the user's appearance choice in `SharedPreferences`.
 * Backed by a Compose state so any subscribed composable re-renders
 * when it changes.
 *
 * The persisted key is `appearance_mode`. When nothing is stored the value
 * defaults to `system`.
 */
class ThemeManager(context: Context) {
    /**
     * Renaming this file or KEY loses the stored choice, which then reads as SYSTEM.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("support_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored value becomes SYSTEM.
     */
    var mode: ThemeMode by mutableStateOf(
        ThemeMode.fromStorage(prefs.getString(KEY, null)),
    )
        private set

    fun set(mode: ThemeMode) {
        // State is updated first so the UI switches at once. The write itself is applied
        // asynchronously.
        this.mode = mode
        prefs.edit { putString(KEY, mode.storageValue) }
    }

    companion object {
        const val KEY = "appearance_mode"
    }
}
