/*
 * Manages one Socket.IO connection for support tickets and turns its events into connection
 * status, a deleted-message record and callbacks for registered listeners. connect builds a fresh
 * socket and closes any earlier one; every library callback first checks that its socket is still
 * the current one, so late events from an older socket are dropped. Which ticket room is joined
 * comes from TicketRoomSelection and is applied by joinPreferredTicket, both when the socket
 * connects and when the chat or list focus changes. Emits go through whichever socket is current
 * and are skipped when there is none.
 */
package io.evvitra.support.core.socket

import android.util.Log
import io.evvitra.support.core.models.ConnectionStatus
import io.evvitra.support.core.models.MessageDeletedEvent
import io.evvitra.support.core.models.MessageVisibility
import io.evvitra.support.core.models.SendMessageAck
import io.evvitra.support.core.models.TicketRoomSelection
import io.socket.client.AckWithTimeout
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket.IO client over the polling transport with deferred ticket joins: no ticket
 * room is joined until the room selection prefers one. Reconnection is retried up to
 * 20 times with a 1s → 10s delay and a 30s handshake timeout. Events are delivered to
 * registered handlers on the main thread.
 */
class SocketService(private val baseUrl: String) {
    /**
     * SupervisorJob keeps one failing launched task from cancelling the scope, so later events
     * still get dispatched; Main.immediate runs the task at once when the caller is already on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var socket: Socket? = null
    /**
     * Read and written both by public methods and by coroutines in scope, so writes need to be
     * visible across threads.
     */
    @Volatile
    private var currentJoinedTicketId: String? = null

    private val _status = MutableStateFlow(ConnectionStatus.Disconnected)
    val status: StateFlow<ConnectionStatus> = _status.asStateFlow()

    /** Deleted-message ids recorded from messageDeleted events. */
    val messageVisibility = MessageVisibility()

    private val roomSelection = TicketRoomSelection()
    /**
     * Maps each event name to its listeners, each paired with the UUID returned by on; every
     * access holds the map's own lock.
     */
    private val handlers = mutableMapOf<String, MutableList<Pair<UUID, (Array<Any?>) -> Unit>>>()

    fun connect(token: String) {
        // Detaches listeners from the previous socket and resets status before the new socket is
        // stored, so the identity checks below reject its leftovers.
        closeTransport()
        _status.value = ConnectionStatus.Connecting

        val options = IO.Options().apply {
            this.path = "/socket.io"
            transports = arrayOf("polling")
            reconnection = true
            reconnectionAttempts = 20
            reconnectionDelay = 1_000L
            reconnectionDelayMax = 10_000L
            timeout = 30_000L
            auth = mapOf("token" to token, "connectionMode" to "deferred-join", "platform" to "android")
        }
        val nextSocket = IO.socket(URI.create(baseUrl), options)
        socket = nextSocket

        nextSocket.on(Socket.EVENT_CONNECT) {
            scope.launch {
                // The disconnect or a new connect may have replaced the socket between the
                // callback and this task running.
                if (socket !== nextSocket) return@launch
                Log.i("socket", "socket connected")
                // A drop before this task ran has already set the status, which stays.
                if (nextSocket.connected()) _status.value = ConnectionStatus.Connected
                // Clearing the joined id makes joinTicket treat the preferred room as not joined,
                // so it is joined again on every fresh connection, including reconnects.
                currentJoinedTicketId = null
                joinPreferredTicket()
                val activeChatTicketId = roomSelection.activeChatId
                if (activeChatTicketId != null) {
                    nextSocket.emit("chatPresence", JSONObject().put("ticketId", activeChatTicketId).put("active", true))
                }
                dispatch("connect", emptyArray())
            }
        }
        nextSocket.on(Socket.EVENT_DISCONNECT) { args ->
            if (socket !== nextSocket) return@on
            // A missing or non-string reason becomes an empty string and so maps to Reconnecting.
            val reason = args.firstOrNull() as? String ?: ""
            Log.w("socket", "socket disconnected: $reason")
            // A disconnect initiated by the server is not retried automatically.
            _status.value = if (reason == "io server disconnect") ConnectionStatus.Disconnected
                else ConnectionStatus.Reconnecting
        }
        nextSocket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            if (socket !== nextSocket) return@on
            Log.w("socket", "socket connect_error: ${args.firstOrNull()}")
            // An error reported while the socket still says it is connected leaves the status at
            // Connected.
            _status.value = if (nextSocket.connected()) ConnectionStatus.Connected else ConnectionStatus.Reconnecting
        }

        nextSocket.io().on("reconnect_attempt") { args ->
            if (socket !== nextSocket) return@on
            Log.i("socket", "reconnect attempt ${args.firstOrNull()}")
            _status.value = ConnectionStatus.Reconnecting
        }
        nextSocket.io().on("reconnect_failed") {
            if (socket !== nextSocket) return@on
            Log.e("socket", "reconnect failed (attempts exhausted)")
            _status.value = ConnectionStatus.Error
        }

        // Forwarded to listeners with null arguments removed, so a payload of [null, obj] reaches
        // handlers as [obj].
        val events = listOf(
            "messageDeleted", "ticketReady", "receiveMessage",
            "messageTranscript",
            "messagesRead", "ticketClosed", "userTyping", "notification:created",
            "supportRestricted", "forceLogout",
        )
        for (event in events) {
            nextSocket.on(event) { args ->
                if (socket === nextSocket) {
                    dispatch(event, args.filterNotNull().toTypedArray())
                }
            }
        }
        Log.i("socket", "connecting to $baseUrl")
        nextSocket.connect()
    }

    /**
     * Unlike connect, which only replaces the transport, this also forgets deleted ids and room
     * choices, so they survive a reconnect with a new token but not a sign-out.
     */
    fun disconnect() {
        closeTransport()
        messageVisibility.clear()
        roomSelection.clear()
    }

    private fun closeTransport() {
        socket?.off()
        socket?.disconnect()
        socket = null
        currentJoinedTicketId = null
        _status.value = ConnectionStatus.Disconnected
    }

    fun reconnect() {
        // Reuses the same socket and listeners; the status follows from the disconnect and connect
        // callbacks.
        socket?.let {
            it.disconnect()
            it.connect()
        }
    }

    private fun joinTicket(ticketId: String) {
        // Joining waits for Connected; the connect callback calls joinPreferredTicket again once
        // that is reached.
        if (_status.value != ConnectionStatus.Connected) return
        // Repeated requests for the same room emit once, e.g. preferring "A" twice sends one
        // joinTicket.
        if (ticketId == currentJoinedTicketId) return
        currentJoinedTicketId = ticketId
        socket?.emit("joinTicket", JSONObject().put("ticketId", ticketId))
    }

    fun sendMessage(
        ticketId: String,
        text: String,
        nickname: String,
        role: String,
        images: List<String>? = null,
        replyToMessageId: String? = null,
        voicePath: String? = null,
        voiceDurationMs: Int? = null,
        voiceWaveform: List<Int>? = null,
        clientMessageId: String? = null,
        onAck: ((SendMessageAck?) -> Unit)? = null,
    ) {
        val payload = JSONObject().put("ticketId", ticketId).put("text", text).put("nickname", nickname).put("role", role)
        // Optional fields are added only when non-null, so the payload never carries explicit
        // nulls.
        clientMessageId?.let { payload.put("clientMessageId", it) }
        if (images != null) payload.put("images", JSONArray(images))
        if (replyToMessageId != null) payload.put("replyToMessageId", replyToMessageId)
        if (voicePath != null) payload.put("voicePath", voicePath)
        if (voiceDurationMs != null) payload.put("voiceDurationMs", voiceDurationMs)
        if (voiceWaveform != null) payload.put("voiceWaveform", JSONArray(voiceWaveform))
        // With no current socket the message is dropped and onAck is not called.
        val activeSocket = socket ?: return
        if (onAck == null) {
            activeSocket.emit("sendMessage", payload)
            return
        }
        // This flag is sent only when a caller waits for the acknowledgement.
        payload.put("rateLimitAware", true)
        // If no acknowledgement arrives within 10 seconds, onTimeout fires instead of onSuccess;
        // either way onAck runs on the main thread.
        activeSocket.emit("sendMessage", arrayOf<Any>(payload), object : AckWithTimeout(10_000L) {
            override fun onSuccess(vararg args: Any?) {
                val ack = SendMessageAck.parse(args.firstOrNull()?.toString())
                scope.launch { onAck(ack) }
            }

            override fun onTimeout() {
                scope.launch { onAck(null) }
            }
        })
    }

    fun sendTyping(ticketId: String, text: String) {
        socket?.emit("typing", JSONObject().put("ticketId", ticketId).put("text", text))
    }

    /**
     * Passing null goes to the room selection as is; the join then follows whatever it now
     * prefers.
     */
    fun watchTicketList(ticketId: String?) {
        roomSelection.watchList(ticketId)
        joinPreferredTicket()
    }

    private fun joinPreferredTicket() {
        if (_status.value != ConnectionStatus.Connected) return
        val preferredTicketId = roomSelection.preferredTicketId
        if (preferredTicketId != null) {
            joinTicket(preferredTicketId)
        } else if (currentJoinedTicketId != null) {
            currentJoinedTicketId = null
            socket?.emit("joinTicket", JSONObject())
        }
    }

    fun enterChat(ticketId: String) {
        // The room is rejoined before presence is announced; leaveChat announces absence first and
        // then rejoins whatever is still preferred.
        roomSelection.enterChat(ticketId)
        joinPreferredTicket()
        socket?.emit("chatPresence", JSONObject().put("ticketId", ticketId).put("active", true))
    }

    fun leaveChat(ticketId: String) {
        roomSelection.leaveChat(ticketId)
        socket?.emit("chatPresence", JSONObject().put("ticketId", ticketId).put("active", false))
        joinPreferredTicket()
    }

    /** Returns the id to pass to [off] to remove the handler. */
    fun on(event: String, handler: (Array<Any?>) -> Unit): UUID {
        // A fresh id per registration lets the same lambda be registered twice and removed one
        // copy at a time.
        val id = UUID.randomUUID()
        synchronized(handlers) {
            handlers.getOrPut(event) { mutableListOf() }.add(id to handler)
        }
        return id
    }

    fun off(event: String, id: UUID) {
        synchronized(handlers) {
            // Unknown events or ids are ignored.
            handlers[event]?.removeAll { it.first == id }
        }
    }

    private fun dispatch(event: String, args: Array<out Any?>) {
        val activeSocket = socket ?: return
        scope.launch {
            // Events queued from a socket that has since been replaced or closed are dropped here.
            if (socket !== activeSocket) return@launch
            // Apply visibility BEFORE notifying listeners so rendering
            // filters against an up-to-date deleted set.
            if (event == "messageDeleted") {
                (args.firstOrNull() as? JSONObject)?.let {
                    try {
                        // Decode failures are swallowed, so a malformed deletion still reaches
                        // listeners but is not recorded.
                        json.decodeFromString<MessageDeletedEvent>(it.toString())
                    } catch (e: Exception) {
                        null
                    }
                }?.let { messageVisibility.record(it) }
            }
            // Copying the list under the lock lets handlers call on or off while the loop runs.
            val snapshot = synchronized(handlers) { handlers[event]?.toList() } ?: return@launch
            // Each handler gets its own copy of the arguments, so one changing the array cannot
            // affect the next.
            for ((_, handler) in snapshot) handler(arrayOf(*args))
        }
    }

    companion object {
        private const val TAG = "socket"

        // Lenient decoder: the wire carries fields this model doesn't declare;
        // they must be ignored rather than throwing.
        @PublishedApi
        internal val json = Json { ignoreUnknownKeys = true }

        /**
         * Decodes the first event argument into T; returns null when it is absent, not a
         * JSONObject, or fails to decode.
         */
        inline fun <reified T : Any> decode(items: Array<out Any?>): T? =
            (items.firstOrNull() as? JSONObject)?.let {
                try {
                    json.decodeFromString<T>(it.toString())
                } catch (e: Exception) {
                    null
                }
            }
    }
}
