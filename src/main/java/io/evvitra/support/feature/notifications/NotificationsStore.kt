/*
 * Keeps an in-memory list of the user's notifications, filled by an HTTP load and by
 * "notification:created" socket events, with a derived unread count. Socket listeners are
 * registered at construction, and each "connect" event runs load(). load() merges rows that
 * arrived over the socket above the server's list and rebuilds knownIds. markRead and readAll
 * change the list first, then send the POST in the store's own scope.
 */
package io.evvitra.support.feature.notifications

import io.evvitra.support.core.models.UserNotification
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.EmptyResponse
import io.evvitra.support.core.network.PushApi
import io.evvitra.support.core.socket.SocketService
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@Singleton
class NotificationsStore @Inject constructor(
    private val api: ApiClient,
    private val socket: SocketService
) {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later socket events and
     * POSTs still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _notifications = MutableStateFlow<List<UserNotification>>(emptyList())
    val notifications: StateFlow<List<UserNotification>> = _notifications.asStateFlow()

    private val _isInitialLoading = MutableStateFlow(false)
    val isInitialLoading: StateFlow<Boolean> = _isInitialLoading.asStateFlow()

    /**
     * Eagerly keeps the count current even with no collectors; for example, three rows with one
     * read give 2.
     */
    val unreadCount: StateFlow<Int> = _notifications
        .map { list -> list.count { !it.isRead } }
        .stateIn(scope, SharingStarted.Eagerly, 0)

    /**
     * Only gates the loading flag, so the spinner shows until a load succeeds and later reloads
     * refresh silently.
     */
    private var hasLoaded = false
    private val knownIds = mutableSetOf<String>()

    init {
        subscribeToSocket()
    }

    suspend fun load() {
        if (!hasLoaded) {
            _isInitialLoading.value = true
        }
        try {
            val shownBefore = _notifications.value.map { it.id }.toSet()
            val raw = api.send("/api/push/notifications", "GET", null)
            val response: List<UserNotification> = api.json.decodeFromString(raw)
            // Rows pushed over the socket while the request ran stay on top of the server's list.
            val responseIds = response.map { it.id }.toSet()
            // Example: shown [a], socket adds b during the request, and the server returns [a, c],
            // so the list becomes [b, a, c].
            val arrived = _notifications.value.filter { it.id !in shownBefore && it.id !in responseIds }
            _notifications.value = arrived + response
            // knownIds is rebuilt to match the shown list so later socket events are deduplicated
            // against it.
            knownIds.clear()
            knownIds.addAll(_notifications.value.map { it.id })
            hasLoaded = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Load failures keep the current list
        } finally {
            // Runs on success, failure and cancellation alike, so the flag never stays true.
            _isInitialLoading.value = false
        }
    }

    fun markRead(id: String) {
        // An id not in the list leaves it unchanged, but the request is still sent.
        _notifications.update { list ->
            list.map { if (it.id == id) it.copy(isRead = true) else it }
        }
        scope.launch {
            try {
                val path = PushApi.markRead(id)
                val body = api.encodeBody(EmptyBody())
                val raw = api.send(path, "POST", body)
                // A blank reply counts as an empty response
                if (raw.isNotBlank()) {
                    // The decoded value is discarded; a reply that fails to decode is swallowed
                    // like a network error.
                    api.json.decodeFromString<EmptyResponse>(raw)
                }
            } catch (e: Exception) {
                // The local state stays marked as read
            }
        }
    }

    fun readAll() {
        _notifications.update { list ->
            list.map { it.copy(isRead = true) }
        }
        scope.launch {
            try {
                val body = api.encodeBody(EmptyBody())
                val raw = api.send("/api/push/notifications/read-all", "POST", body)
                // A blank reply counts as an empty response
                if (raw.isNotBlank()) {
                    api.json.decodeFromString<EmptyResponse>(raw)
                }
            } catch (e: Exception) {
                // The local state stays marked as read
            }
        }
    }

    private fun subscribeToSocket() {
        // Payloads that are missing, are not a JSONObject or fail to decode are dropped.
        socket.on("notification:created") { args ->
            val notification = args.firstOrNull()?.let { arg ->
                (arg as? JSONObject)?.let {
                    try {
                        SocketService.json.decodeFromString<UserNotification>(it.toString())
                    } catch (e: Exception) { null }
                }
            } ?: return@on

            scope.launch {
                // add returns false for an id already seen, so duplicate events are ignored and
                // new rows go on top.
                if (knownIds.add(notification.id)) {
                    _notifications.update { list -> listOf(notification) + list }
                }
            }
        }

        socket.on("connect") {
            // Each reconnect reloads, filling in anything missed while disconnected.
            scope.launch { load() }
        }
    }

}
