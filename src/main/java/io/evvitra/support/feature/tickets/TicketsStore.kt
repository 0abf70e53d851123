package io.evvitra.support.feature.tickets

import io.evvitra.support.core.models.ConnectionStatus
import io.evvitra.support.core.models.MessageDeletedEvent
import io.evvitra.support.core.models.PurchaseChoice
import io.evvitra.support.core.models.PurchaseOption
import io.evvitra.support.core.models.PurchaseOptions
import io.evvitra.support.core.models.PurchaseOptionsStatus
import io.evvitra.support.core.models.TicketListItem
import io.evvitra.support.core.models.TicketMessage
import io.evvitra.support.core.models.TicketSnapshotGate
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.TicketsApi
import io.evvitra.support.core.socket.MessagesReadPayload
import io.evvitra.support.core.socket.SocketService
import io.evvitra.support.core.socket.TicketClosedPayload
import io.evvitra.support.core.socket.TicketReadyPayload
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Singleton
class TicketsStore @Inject constructor(
    private val api: ApiClient,
    private val socket: SocketService
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _tickets = MutableStateFlow<List<TicketListItem>>(emptyList())
    val tickets = _tickets.asStateFlow()
    private val _unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val unreadCounts = _unreadCounts.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    private val loadInFlight = MutableStateFlow(false)
    private val hasLoaded = MutableStateFlow(false)
    private val snapshotGate = TicketSnapshotGate()
    private var refreshJob: Job? = null
    private val receivedIds = mutableSetOf<String>()
    val isLoading: StateFlow<Boolean> = combine(loadInFlight, hasLoaded) { inFlight, loaded -> inFlight && !loaded }.stateIn(scope, SharingStarted.Eagerly, false)
    val isFirstLoad: StateFlow<Boolean> = hasLoaded.map { !it }.stateIn(scope, SharingStarted.Eagerly, true)
    val totalUnread: StateFlow<Int> = _unreadCounts.map { it.values.sum() }.stateIn(scope, SharingStarted.Eagerly, 0)
    val activeCount: StateFlow<Int> = _tickets.map { list -> list.count { it.isActive } }.stateIn(scope, SharingStarted.Eagerly, 0)
    private val activeTicketId: String?
        get() = _tickets.value.firstOrNull { it.isActive }?._id

    val socketStatus: StateFlow<ConnectionStatus>
        get() = socket.status
    private val subscriptions = mutableListOf<Pair<String, UUID>>()

    init {
        subscribeToSocket()
    }

    suspend fun load() = withContext(Dispatchers.Main.immediate) {
        var loadSequence = snapshotGate.begin()
        if (!hasLoaded.value) loadInFlight.value = true
        _error.value = null
        try {
            while (true) {
                val list = api.json.decodeFromString<List<TicketListItem>>(api.send("/api/tickets/my", "GET", null))
                if (!snapshotGate.isLatest(loadSequence)) return@withContext
                if (snapshotGate.isCurrent(loadSequence)) {
                    _tickets.value = list
                    _unreadCounts.value = list.associate { it._id to it.unreadCount }
                    hasLoaded.value = true
                    joinActiveTicketIfNeeded()
                    return@withContext
                }
                // Local state changed while the request was running; fetch a fresh snapshot.
                loadSequence = snapshotGate.begin()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (snapshotGate.isLatest(loadSequence)) _error.value = error.message ?: error.toString()
        } finally {
            if (snapshotGate.isLatest(loadSequence)) loadInFlight.value = false
        }
    }

    private fun scheduleRefresh() {
        refreshJob?.cancel()
        refreshJob = scope.launch { load() }
    }

    fun reset() {
        refreshJob?.cancel(); refreshJob = null; snapshotGate.cancel(); receivedIds.clear(); _tickets.value = emptyList(); _unreadCounts.value = emptyMap(); _error.value = null
        loadInFlight.value = false; hasLoaded.value = false
    }

    suspend fun retry() {
        load()
    }

    fun refreshOnForeground() {
        scheduleRefresh()
    }

    fun markAsRead(ticketId: String) {
        snapshotGate.invalidate()
        _unreadCounts.update { it - ticketId }
    }

    fun unreadCount(ticketId: String) = _unreadCounts.value[ticketId] ?: 0

    suspend fun createTicket(choice: PurchaseChoice, issue: String, message: String): String {
        val body = when (choice) {
            is PurchaseChoice.Purchase -> TicketsApi.CreateBody(purchaseId = choice.option.id, message = message)
            PurchaseChoice.Other -> TicketsApi.CreateBody(issue = issue, message = message)
        }
        val response = api.json.decodeFromString<TicketsApi.CreateResponse>(api.send("/api/tickets/create", "POST", api.encodeBody(body)))
        return response.ticket._id
    }

    suspend fun purchaseOptions(): PurchaseOptions {
        val response = try { api.send("/api/tickets/purchase-options", "GET", null) } catch (error: CancellationException) { throw error } catch (_: Exception) { return PurchaseOptions.Unavailable }
        return try {
            val decoded = api.json.decodeFromString<TicketsApi.PurchaseOptionsResponse>(response)
            PurchaseOptions(
                PurchaseOptionsStatus.parse(decoded.status),
                decoded.purchases
                    .filter { it.id.isNotBlank() && it.productName.isNotBlank() }
                    .map { PurchaseOption(it.id, it.productName, it.offerLabel, it.createdAt) }
            )
        } catch (error: CancellationException) { throw error } catch (_: Exception) { PurchaseOptions.Unavailable }
    }

    fun imageUrl(path: String) = api.imageUrl(path)

    private fun subscribeToSocket() {
        subscriptions += "messageDeleted" to socket.on("messageDeleted") { data ->
            val event = (data.firstOrNull() as? JSONObject)?.let {
                try { SocketService.json.decodeFromString<MessageDeletedEvent>(it.toString()) } catch (_: Exception) { null }
            } ?: return@on
            scope.launch {
                snapshotGate.invalidate()
                _tickets.update { list -> list.map { ticket -> if (ticket._id == event.ticketId && ticket.lastMessage?._id == event.messageId) ticket.copy(lastMessage = null) else ticket } }
                scheduleRefresh()
            }
        }
        subscriptions += "ticketReady" to socket.on("ticketReady") { data ->
            val payload = (data.firstOrNull() as? JSONObject)?.let {
                try { SocketService.json.decodeFromString<TicketReadyPayload>(it.toString()) } catch (_: Exception) { null }
            } ?: return@on
            scope.launch { if (payload.ticketId == activeTicketId) scheduleRefresh() }
        }
        subscriptions += "receiveMessage" to socket.on("receiveMessage") { data ->
            scope.launch { handleReceiveMessage(data) }
        }
        subscriptions += "ticketClosed" to socket.on("ticketClosed") { data ->
            scope.launch { handleTicketClosed(data) }
        }
        subscriptions += "messagesRead" to socket.on("messagesRead") { data ->
            scope.launch { handleMessagesRead(data) }
        }
        subscriptions += "connect" to socket.on("connect") {
            scope.launch { joinActiveTicketIfNeeded() }
        }
    }

    fun stopLiveUpdates() {
        subscriptions.forEach { (event, id) -> socket.off(event, id) }
        subscriptions.clear()
        refreshJob?.cancel()
        snapshotGate.cancel()
    }

    private fun handleReceiveMessage(data: Array<Any?>) {
        val payload = (data.firstOrNull() as? JSONObject)?.let {
            try { SocketService.json.decodeFromString<ReceiveMessagePayload>(it.toString()) } catch (_: Exception) { null }
        }
        val message = payload?.message ?: return
        val visible = socket.messageVisibility.visible(message) ?: return
        if (!receivedIds.add(visible._id)) return
        snapshotGate.invalidate()
        val timestamp = Instant.now().toString()
        _tickets.update { list ->
            list.map { ticket ->
                if (ticket._id != visible.chatID) return@map ticket
                ticket.copy(
                    updatedAt = timestamp,
                    lastMessage = TicketListItem.LastMessage(
                        visible.message.msg,
                        visible.message.sendTime ?: timestamp,
                        visible.role,
                        visible.message.images,
                        visible.voice != null,
                        !visible.message.files.isNullOrEmpty(),
                        visible._id
                    )
                )
            }
        }
        if (visible.role != "user") _unreadCounts.update { unread -> unread + (visible.chatID to (unread[visible.chatID] ?: 0) + 1) }
    }

    private fun handleTicketClosed(data: Array<Any?>) {
        val payload = (data.firstOrNull() as? JSONObject)?.let {
            try { SocketService.json.decodeFromString<TicketClosedPayload>(it.toString()) } catch (_: Exception) { null }
        }
        if (payload != null) {
            snapshotGate.invalidate()
            _tickets.update { list -> list.filterNot { it._id == payload.ticketId } }
            _unreadCounts.update { it - payload.ticketId }
        }
    }

    private fun handleMessagesRead(data: Array<Any?>) {
        val payload = (data.firstOrNull() as? JSONObject)?.let {
            try { SocketService.json.decodeFromString<MessagesReadPayload>(it.toString()) } catch (_: Exception) { null }
        }
        if (payload != null && payload.reader == "user") {
            snapshotGate.invalidate()
            _unreadCounts.update { it - payload.ticketId }
        }
    }

    private fun joinActiveTicketIfNeeded() = socket.watchTicketList(activeTicketId)

    @Serializable
    private data class ReceiveMessagePayload(val message: TicketMessage)
}
