package io.evvitra.support.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.evvitra.support.core.l10n.LocaleManager
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backs the locale picker screen. Flips the in-memory mode flow before
 * applying the picked locale so the screen updates immediately.
 *
 * A `@HiltViewModel` with an `@Inject constructor` — [LocaleManager.apply] takes the application
 * `Context`, no Activity reference needed.
 */
@HiltViewModel
class LocalePickerViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Seeded once from the persisted mode; a locale changed elsewhere while this screen is alive
     * is not re-read here.
     */
    private val _mode = MutableStateFlow(LocaleManager.persisted(context))
    val mode: StateFlow<LocaleManager.AppLocale> = _mode.asStateFlow()

    fun select(next: LocaleManager.AppLocale) {
        // Re-picking the current locale returns early, so LocaleManager.apply runs only for an
        // actual change.
        if (next == _mode.value) return
        _mode.value = next
        LocaleManager.apply(context, next)
    }
}
