package io.evvitra.support.core.push

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.EmptyResponse
import io.evvitra.support.core.network.PushApi
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.serializer

/**
 * POSTs the FCM token to `POST /api/push/register-token` and re-registers
 * on token refresh via [onFcmTokenRefreshed][PushService.onFcmTokenRefreshed].
 * [deregister] removes the device's token from the backend.
 *
 * ## Graceful degradation
 *
 * Notifications disabled for the app, or no FCM token being available,
 * both leave [status] at [Status.Unavailable] rather than throwing.
 *
 * Every function resolves without throwing for network failures.
 */
class PushService(
    private val context: Context,
    private val api: ApiClient,
    private val keystore: KeystoreStore,
) {
    enum class Status { Idle, Registering, Registered, Unavailable }

    private val _status = MutableStateFlow(Status.Idle)
    val status: StateFlow<Status> = _status.asStateFlow()

    private var deviceId: String? = null

    /**
     * Request a fresh FCM token and POST it with [deviceId]. Does nothing
     * unless the current status is [Status.Idle].
     */
    suspend fun register(deviceId: String) {
        // Only Idle may start a run; Registered or Unavailable stays until deregister resets it to
        // Idle.
        if (_status.value != Status.Idle) return
        // Stored before any check so deregister can delete by this id even when registration
        // stopped early.
        this.deviceId = deviceId
        _status.value = Status.Registering

        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager == null || !manager.areNotificationsEnabled()) {
            _status.value = Status.Unavailable
            return
        }

        val token = fetchFcmToken()
        if (token == null) {
            _status.value = Status.Unavailable
            return
        }
        val posted = postToken(token, deviceId)
        // A failed post leaves Unavailable, which blocks retries until deregister.
        _status.value = if (posted) Status.Registered else Status.Unavailable
    }

    private suspend fun fetchFcmToken(): String? = try {
        // initializeApp returns null when no Firebase options are found in resources, which means
        // no token.
        if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
            null
        } else {
            suspendCancellableCoroutine<String?> { continuation ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (continuation.isActive) {
                        // Resume only while the caller is still waiting; a failed task yields null
                        // instead of throwing.
                        continuation.resume(if (task.isSuccessful) task.result else null)
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // A cancelled caller ends the run; Idle lets the next register start again.
        _status.value = Status.Idle
        throw e
    } catch (t: Throwable) {
        null
    }

    /**
     * DELETE `/api/push/token` so the device stops receiving pushes.
     * Best-effort: failures other than cancellation are ignored.
     */
    suspend fun deregister() {
        // Falls back to the stored installation id when register has not run in this process.
        val id = deviceId ?: keystore.string(KeystoreKey.INSTALLATION_ID)
        if (id != null) {
            try {
                api.delete("/api/push/token", PushApi.DeleteBody(id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // Reset even when the delete failed, so register can run again.
        _status.value = Status.Idle
    }

    /**
     * Call when FCM rotates this device's token. Re-registers only if
     * [keystore] holds an installation id to attach the token to.
     */
    suspend fun onFcmTokenRefreshed(newToken: String) {
        // Without an installation id the new token is dropped. The post result is ignored and
        // status is left unchanged.
        val id = keystore.string(KeystoreKey.INSTALLATION_ID) ?: return
        postToken(newToken, id)
    }

    private suspend fun postToken(token: String, deviceId: String): Boolean = try {
        val body = PushApi.RegisterBody(token = token, deviceId = deviceId)
        val raw = api.send("/api/push/register-token", "POST", api.encodeBody(body))
        // A blank body counts as an empty response; anything else must parse.
        if (!raw.isBlank()) {
            val json = api.json
            json.decodeFromString(json.serializersModule.serializer<EmptyResponse>(), raw)
        }
        true
    } catch (e: CancellationException) {
        // Rethrow so coroutine cancellation is not reported as a failed post; a cancelled register
        // goes back to Idle so the next one can start.
        if (_status.value == Status.Registering) _status.value = Status.Idle
        throw e
    } catch (e: Exception) {
        false
    }

    /**
     * Extracts a [Route] from an FCM notification [data] payload. A
     * `ticketId` entry opens that chat; anything else falls back to
     * opening the notifications inbox.
     */
    fun routeForNotification(data: Map<String, String>): Route {
        val ticketId = data[DATA_KEY_TICKET_ID]
        return if (ticketId != null) Route.Chat(ticketId) else Route.NotificationsTab
    }

    /**
     * The most recently-received notification's target, held until it is
     * consumed — see [consumePendingRoute].
     */
    private val _pendingRoute = MutableStateFlow<Route?>(null)
    val pendingRoute: StateFlow<Route?> = _pendingRoute.asStateFlow()

    fun setPendingRoute(route: Route) {
        _pendingRoute.value = route
    }

    fun consumePendingRoute(): Route? {
        val route = _pendingRoute.value
        // Cleared after reading so a later caller does not route the same tap again.
        _pendingRoute.value = null
        return route
    }

    sealed interface Route {
        data object NotificationsTab : Route
        data class Chat(val ticketId: String) : Route
    }

    companion object {
        /** Custom URI scheme for the push-tap deep link. */
        const val DEEP_LINK_SCHEME = "evvitra-support"

        /** Deep-link host for the notifications inbox tab. */
        const val DEEP_LINK_NOTIFICATIONS_HOST = "notifications"

        /** Deep-link host for an in-app chat. */
        const val DEEP_LINK_CHAT_HOST = "chat"

        const val DATA_KEY_TICKET_ID = "ticketId"
    }
}
