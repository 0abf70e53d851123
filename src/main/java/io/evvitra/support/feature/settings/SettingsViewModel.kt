package io.evvitra.support.feature.settings

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.WallpaperKind
import io.evvitra.support.core.l10n.LocaleManager
import io.evvitra.support.core.models.AuthUserLite
import io.evvitra.support.core.models.PushStatus
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.storage.AppPreferences
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * Backing store for [io.evvitra.support.feature.settings.SettingsScreen].
 *
 * Owns four observable values:
 *  - [user]: the authenticated lite profile, taken from
 *    [io.evvitra.support.core.auth.AuthSession].
 *  - [pushState]: our push registration state, refreshed on demand.
 *  - [wallpaper]: last-known chat wallpaper preset.
 *  - [localeMode]: persisted in-app locale mode.
 *
 * Logout is idempotent — see [logout] for the exact contract.
 */
class SettingsViewModel @Inject constructor(
    private val api: ApiClient,
    private val session: AuthSession,
    private val prefs: AppPreferences,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /** Coarse-grained push status the settings row needs to render. */
    enum class PushRowState { Checking, Enabled, Disabled, Error }

    /**
     * Never reset, so once logout starts this instance ignores every later logout call.
     */
    private var isLoggingOut = false

    val user: StateFlow<AuthUserLite?> = session.user

    private val _pushState = MutableStateFlow(PushRowState.Checking)
    val pushState: StateFlow<PushRowState> = _pushState.asStateFlow()

    private val _wallpaper = MutableStateFlow(readWallpaper())
    val wallpaper: StateFlow<WallpaperKind> = _wallpaper.asStateFlow()

    private val _localeMode = MutableStateFlow(LocaleManager.persisted(context))
    val localeMode: StateFlow<LocaleManager.AppLocale> = _localeMode.asStateFlow()

    /**
     * Re-resolve push registration state. The OS notifications gate and the
     * `tickets` channel's `importance` are checked first: a user can mute
     * just the `tickets` channel via the system per-channel control panel,
     * which is surfaced as `Disabled` here. Otherwise `/api/push/status`
     * decides between `Enabled` and `Error`.
     */
    fun refreshPushStatus() {
        viewModelScope.launch {
            // Reset on every refresh so the row shows progress instead of the previous result.
            _pushState.value = PushRowState.Checking
            val notifications = NotificationManagerCompat.from(context)
            // A missing channel does not count as muted.
            val isMuted = notifications.getNotificationChannel(TICKETS_CHANNEL_ID)?.importance ==
                android.app.NotificationManager.IMPORTANCE_NONE
            // The local gates are checked first: when notifications are off or the channel is
            // muted, the row is Disabled and no request is made.
            if (!notifications.areNotificationsEnabled() || isMuted) {
                _pushState.value = PushRowState.Disabled
                return@launch
            }
            val state = try {
                val raw = api.send("/api/push/status", method = "GET", body = null)
                val status = api.json.decodeFromString<PushStatus>(raw)
                // A server reply with registered = false maps to Error, never Disabled; Disabled
                // comes only from the local gates above.
                if (status.registered) PushRowState.Enabled else PushRowState.Error
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // A failed status check surfaces as Error, not Disabled.
                PushRowState.Error
            }
            _pushState.value = state
        }
    }

    /**
     * Re-read the cheap current-state snapshots the screen owns, so changes
     * made on the wallpaper and locale pickers show up in the overview rows.
     */
    fun refreshSnapshots() {
        // Plain synchronous reads, unlike refreshPushStatus; both values are updated before this
        // returns.
        _wallpaper.value = readWallpaper()
        _localeMode.value = LocaleManager.persisted(context)
    }

    private fun readWallpaper(): WallpaperKind =
        WallpaperKind.fromId(prefs.string(AppPreferences.Key.CHAT_WALLPAPER))

    /**
     * Log out through [AuthSession], handing it the caller-supplied push
     * deregistration. Only the first call has an effect.
     */
    fun logout(deregisterPush: suspend () -> Unit) {
        if (isLoggingOut) return
        // Set before launching, so a repeated tap while logout is still running returns at the
        // check above.
        isLoggingOut = true
        viewModelScope.launch {
            session.logout(deregisterPush)
        }
    }

    private companion object {
        // Notification channel checked for per-channel muting.
        const val TICKETS_CHANNEL_ID = "tickets"
    }
}
