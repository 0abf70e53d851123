package io.evvitra.support.feature.settings

import androidx.lifecycle.ViewModel
import io.evvitra.support.core.designsystem.WallpaperKind
import io.evvitra.support.core.storage.AppPreferences
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backs the wallpaper picker screen.
 *
 * Reads the persisted preset id from [AppPreferences] on init and flips
 * the in-memory [selected] flow on [select] so the screen updates
 * immediately.
 */
class WallpaperPickerViewModel @Inject constructor(
    private val prefs: AppPreferences,
) : ViewModel() {

    private val _selected = MutableStateFlow(
        WallpaperKind.fromId(prefs.string(AppPreferences.Key.CHAT_WALLPAPER)),
    )
    val selected: StateFlow<WallpaperKind> = _selected.asStateFlow()

    fun select(kind: WallpaperKind) {
        // Re-selecting the current preset skips the preference write.
        if (kind == _selected.value) return
        _selected.value = kind
        // Written under the same key SettingsViewModel reads, so refreshSnapshots shows the new
        // preset; the value comes first, then the key.
        prefs.set(kind.id, AppPreferences.Key.CHAT_WALLPAPER)
    }
}
