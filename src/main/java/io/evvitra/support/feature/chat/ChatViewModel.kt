package io.evvitra.support.feature.chat

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.WallpaperKind
import io.evvitra.support.core.models.ConnectionStatus
import io.evvitra.support.core.models.MessageDeletedEvent
import io.evvitra.support.core.models.MessageHistorySync
import io.evvitra.support.core.models.SendGuard
import io.evvitra.support.core.models.SendMessageAck
import io.evvitra.support.core.models.TicketDetail
import io.evvitra.support.core.models.TicketMessage
import io.evvitra.support.core.models.TranscriptStatus
import io.evvitra.support.core.models.VoiceMeta
import io.evvitra.support.core.models.VoiceReplyMeta
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.EmptyResponse
import io.evvitra.support.core.network.TicketsApi
import io.evvitra.support.core.network.VoiceConfigProvider
import io.evvitra.support.core.socket.SocketService
import io.evvitra.support.core.socket.TicketClosedPayload
import io.evvitra.support.core.socket.TicketReadyPayload
import io.evvitra.support.core.socket.TranscriptEvent
import io.evvitra.support.core.storage.AppPreferences
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject

/**
 * Chat screen ViewModel: message history over HTTP plus the live socket feed for one ticket.
 *
 * Sending goes out over the socket; image attachments are uploaded through [ApiClient] first.
 * A send is optimistic — a temp message is shown immediately and replaced when the socket
 * echoes the saved message back (matched by its client message id).
 */
class ChatViewModel @AssistedInject constructor(
    @Assisted val ticketId: String,
    val api: ApiClient,
    private val socket: SocketService,
    authSession: AuthSession,
    appPreferences: AppPreferences,
    private val voiceRecorder: VoiceRecorderController,
    private val voiceConfigProvider: VoiceConfigProvider,
) : ViewModel() {

    private val _messages = MutableStateFlow<List<TicketMessage>>(emptyList())
    val messages: StateFlow<List<TicketMessage>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _isClosed = MutableStateFlow(false)
    val isClosed: StateFlow<Boolean> = _isClosed.asStateFlow()

    private val _replyTo = MutableStateFlow<TicketMessage?>(null)
    val replyTo: StateFlow<TicketMessage?> = _replyTo.asStateFlow()

    // Images picked but not yet sent.
    private val _pendingImages = MutableStateFlow<List<PickedImage>>(emptyList())
    val pendingImages: StateFlow<List<PickedImage>> = _pendingImages.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    /** Socket connection status. */
    val connectionStatus: StateFlow<ConnectionStatus> = socket.status

    // ─── client-side cooldown ─────────────────────────────────────────────────────────────
    private val sendGuard = SendGuard()
    private var cooldownTicker: Job? = null
    private val _sendLimit = MutableStateFlow(SendLimitUi())
    val sendLimit: StateFlow<SendLimitUi> = _sendLimit.asStateFlow()

    // Text to hand back to the composer after a blocked / failed send. No replay (a fresh
    // rejection only), a small buffer so a bare tryEmit doesn't drop.
    private var rejectKind: SendRejectKind? = null
    private val _restoredText = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val restoredText: SharedFlow<String> = _restoredText.asSharedFlow()

    /** Chosen chat background. */
    val wallpaperKind: WallpaperKind = WallpaperKind.fromId(appPreferences.string(AppPreferences.Key.CHAT_WALLPAPER))

    /**
     * Read once at construction; later sign-in changes don't reach this instance.
     */
    private val user = authSession.user.value // own identity for send + local echo
    /** Own user id, for "is this my message" checks. */
    val userID: String? get() = user?._id

    /**
     * Falls back to the email when the nickname is empty, and to "" without a user.
     */
    private fun displayNickname(): String = user?.let { it.nickname.ifEmpty { it.email } }.orEmpty()
    private val historySync = MessageHistorySync()
    private var messageIds = mutableSetOf<String>()
    // Optimistic messages still awaiting their server confirmation. Pruned whenever the
    // history is replaced wholesale, so it can't grow without bound.
    internal var pendingOptimisticIds = mutableSetOf<String>()
    // Transcripts that arrived before their message bubble.
    private val earlyTranscripts = mutableMapOf<String, TranscriptEvent>()
    private var started = false
    private val subscriptions = mutableListOf<Pair<String, UUID>>()

    fun start() {
        // Makes start idempotent; stop resets the flag so start can subscribe again.
        if (started) return
        started = true
        socket.enterChat(ticketId)

        subscribe("ticketReady") { args ->
            val payload = args.decodeFirst(TicketReadyPayload.serializer()) ?: return@subscribe
            if (payload.ticketId == ticketId) {
                // Handlers only hand work to viewModelScope, so state changes run on the main
                // dispatcher rather than the socket's thread.
                viewModelScope.launch { load() }
            }
        }

        subscribe("messageDeleted") { args ->
            val payload = args.decodeFirst(MessageDeletedEvent.serializer()) ?: return@subscribe
            if (payload.ticketId != ticketId) return@subscribe
            viewModelScope.launch { applyDeletion(payload) }
        }

        subscribe("receiveMessage") { args ->
            val payload = args.decodeFirst(ReceiveMessagePayload.serializer()) ?: return@subscribe
            // No ticket filter here; handleIncoming drops messages whose chatID differs.
            viewModelScope.launch { handleIncoming(payload.message) }
        }

        subscribe("messageTranscript") { args ->
            val payload = args.decodeFirst(TranscriptEvent.serializer()) ?: return@subscribe
            if (payload.ticketId != ticketId) return@subscribe
            viewModelScope.launch { applyTranscript(payload) }
        }
        subscribe("ticketClosed") { args ->
            val payload = args.decodeFirst(TicketClosedPayload.serializer()) ?: return@subscribe
            if (payload.ticketId != ticketId) return@subscribe
            viewModelScope.launch { _isClosed.value = true }
        }
        subscribe("messagesRead") { }
        subscribe("userTyping") { }

        viewModelScope.launch { load() }
        viewModelScope.launch { loadDetail() }
    }

    /** Decodes the first socket argument as a JSON object; null when absent or malformed. */
    private fun <T> Array<Any?>.decodeFirst(deserializer: DeserializationStrategy<T>): T? {
        // Any first argument that isn't a JSONObject, including none, yields null and the event is
        // ignored.
        val json = firstOrNull() as? JSONObject ?: return null
        return try {
            SocketService.json.decodeFromString(deserializer, json.toString())
        } catch (_: Exception) {
            null
        }
    }

    fun stop() {
        socket.leaveChat(ticketId)
        // Handlers are removed by the id returned from on, so only this instance's listeners are
        // detached.
        subscriptions.forEach { (event, id) -> socket.off(event, id) }
        subscriptions.clear()
        started = false
        // _isLoading is cleared directly, because a load's finally only clears it while
        // historySync still reports that request as latest.
        historySync.invalidateRequests()
        _isLoading.value = false
    }

    override fun onCleared() {
        stop()
        voiceRecorder.dispose()
    }

    private fun subscribe(event: String, handler: (Array<Any?>) -> Unit) {
        val id = socket.on(event, handler)
        subscriptions += event to id
    }

    // ─── reply / pending images ───────────────────────────────────────────────────────────
    fun setReplyTo(message: TicketMessage?) {
        // A deleted target makes visible() return null, which clears the reply target.
        _replyTo.value = message?.let(socket.messageVisibility::visible)
    }

    fun setPendingImages(images: List<PickedImage>) {
        _pendingImages.value = images
    }

    fun clearPendingImages() {
        _pendingImages.value = emptyList()
    }

    fun removePendingImage(id: UUID) {
        _pendingImages.value = _pendingImages.value.filterNot { it.id == id }
    }

    /**
     * Loads (or refreshes) the message history; live traffic arrives over [socket]
     * (`receiveMessage`).
     */
    suspend fun load() {
        // Each load takes a request token from the current list. A load that finishes after a
        // newer one has begun is recognised by that token and discarded.
        val request = historySync.begin(_messages.value)
        _isLoading.value = true
        try {
            val endpoint = TicketsApi.messages(ticketId)
            val raw = api.send(endpoint, "GET", null)
            val response = api.json.decodeFromString(ListSerializer(TicketMessage.serializer()), raw)
            val visible = socket.messageVisibility.visible(response, ticketId)
            // Null means this request was superseded, so the stale response is dropped without
            // touching the list. The finally block still runs.
            val reconciled = historySync.reconcile(visible, request) ?: return
            // Ids reported missing by the reconciliation are hidden for this ticket, then the list
            // is filtered again.
            socket.messageVisibility.hide(ticketId, reconciled.missingIds)
            val safeMessages = socket.messageVisibility.visible(reconciled.messages, ticketId)
            messageIds = safeMessages.map { it._id }.toMutableSet()
            // Pending ids that are no longer in the list are pruned.
            pendingOptimisticIds.retainAll(messageIds)
            // Buffered transcripts for deleted messages are dropped so they never attach.
            earlyTranscripts.keys.removeAll { socket.messageVisibility.isDeleted(ticketId, it) }
            _messages.value = drainEarlyTranscripts(safeMessages)

            // A reply target that is no longer in the history is cleared.
            _replyTo.value?.let { reply -> if (reply._id !in messageIds) _replyTo.value = null }
            // Marks read only when the newest message is not from the user.
            _messages.value.lastOrNull()
                ?.takeIf { it.role != "user" }
                ?.let { markRead(it._id) }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation isn't swallowed by the catch-all below and
            // reported as a network failure.
            throw error
        } catch (_: Exception) {
            // Network failure — keep whatever we have.
        } finally {
            // Only the latest request clears the spinner, so an older load that finishes late
            // can't hide the spinner of a newer one still running.
            if (historySync.isLatest(request)) {
                _isLoading.value = false
            }
        }
    }

    /**
     * Recorded first, so the visible() calls below already filter the deleted message.
     */
    internal fun applyDeletion(event: MessageDeletedEvent) {
        socket.messageVisibility.record(event)
        val serverId = event.messageId
        val clientId = event.clientMessageId
        // Both ids are cleared, because an optimistic bubble is keyed by its client id and a
        // confirmed one by its server id.
        listOfNotNull(serverId, clientId).forEach {
            historySync.forget(it)
            earlyTranscripts.remove(it)
        }
        _messages.value = socket.messageVisibility.visible(_messages.value, ticketId)
        messageIds = _messages.value.map { it._id }.toMutableSet()
        pendingOptimisticIds.retainAll(messageIds)
        // Clears the reply target if it was the deleted message, by either id.
        _replyTo.value?.takeIf { it._id in listOfNotNull(serverId, clientId) }
            ?.let { _replyTo.value = null }
    }

    /** Fetches the ticket detail to know whether this chat is closed. */
    private suspend fun loadDetail() {
        val detail = try {
            val endpoint = TicketsApi.detail(ticketId)
            val response = api.send(endpoint, "GET", null)
            api.json.decodeFromString(TicketDetail.serializer(), response)
        } catch (_: Exception) {
            return // detail is best-effort
        }
        // Only ever sets closed; a failed or open detail never reopens the chat.
        if (detail.isClosed) _isClosed.value = true
    }

    // ─── live socket feed ─────────────────────────────────────────────────────────────────
    internal fun handleIncoming(original: TicketMessage) {
        // Drop anything that doesn't belong to this ticket — defensive across tabs.
        if (original.chatID != ticketId) return
        // Deleted messages are dropped before they reach the list.
        val message = socket.messageVisibility.visible(original) ?: return
        addMessage(message)
        // A support message just landed — mark it read.
        if (message.role != "user") {
            viewModelScope.launch { markRead(message._id) }
            // A support reply resets the send streak (no-op with no streak active).
            if (sendGuard.streakWarning != null) {
                sendGuard.onSupportReply()
                publishSendLimit()
            }
        }
    }

    // Dedupe by _id; when our own optimistic send echoes back from the server, rewrite the
    // temp bubble in place rather than appending a duplicate.
    private fun addMessage(received: TicketMessage) {
        // Drops duplicates, such as a message already delivered by a history load or echoed twice.
        if (received._id in messageIds) return

        // A transcript that raced ahead of this message is applied now and removed from the
        // buffer.
        val message = earlyTranscripts.remove(received._id)
            ?.let { received.withTranscript(it) }
            ?: received
        historySync.remember(message)
        val current = _messages.value
        // Skips the scan when nothing is awaiting confirmation, which is the common case for
        // incoming support messages.
        val index = if (pendingOptimisticIds.isEmpty()) {
            -1
        } else {
            // The echo replaces a temp bubble only when the bubble's id equals the echoed
            // clientMessageId, it is still pending, and chat and sender match. A foreign message
            // carrying the same client id can't overwrite our bubble.
            current.indexOfFirst {
                it._id == message.clientMessageId &&
                    it._id in pendingOptimisticIds &&
                    it.chatID == message.chatID &&
                    it.senderID == message.senderID
            }
        }

        // The server id takes the temp id's place in messageIds, and the temp id leaves the
        // pending set. A later ack for that temp then finds nothing to roll back.
        if (index >= 0) {
            val oldId = current[index]._id
            historySync.forget(oldId)
            _messages.value = current.toMutableList().also {
                it[index] = message
            }
            pendingOptimisticIds.remove(oldId)
            messageIds.remove(oldId)
            messageIds += message._id
        } else {
            _messages.value = current + message
            messageIds += message._id
        }
    }

    // ─── send (socket-first; images uploaded first via multipart) ─────────────────────────
    fun send(rawText: String) {
        viewModelScope.launch { sendInternal(rawText) }
    }

    private suspend fun sendInternal(rawText: String) {
        val text = rawText.trim()
        val images = _pendingImages.value
        if (text.isEmpty() && images.isEmpty()) return
        // No sending into a closed ticket.
        if (_isClosed.value) return
        // Honour an active cooldown: hand the text back to the composer and keep the previews.
        if (sendGuard.coolingDown(nowMs())) {
            if (text.isNotEmpty()) _restoredText.tryEmit(text)
            return
        }

        // Captured before the upload suspends, so a failed ack restores the reply target the user
        // had when tapping send.
        val replySnapshot = _replyTo.value

        // Upload images first; their URLs go out with the message.
        var imageUrls: List<String>? = null
        if (images.isNotEmpty()) {
            _isUploading.value = true
            try {
                val files = _pendingImages.value.map { it.multipartFile }
                val response = api.uploadImages(ticketId, files)
                imageUrls = response.urls
                // Images committed — clear the strip.
                _pendingImages.value = emptyList()
            } catch (_: Exception) {
                // The finally still clears the uploading flag. The text was never cleared, and the
                // pending images stay because the strip is only emptied after a successful upload.
                return // leave draft + pending images intact for a retry
            } finally {
                _isUploading.value = false
            }
        }

        val nickname = displayNickname()
        val role = user?.role ?: "user"
        // The same id keys the temp bubble and goes out as clientMessageId, which lets addMessage
        // swap the server echo in place.
        val clientMessageId = "temp-${UUID.randomUUID()}"
        // Optimistic temp echo with a local timestamp.
        val temp = TicketMessage(
            _id = clientMessageId,
            senderID = user?._id ?: "",
            chatID = ticketId,
            nickname = nickname,
            role = role,
            message = TicketMessage.Body(
                msg = text,
                sendTime = moscowSendTimeFormatter.format(Instant.now()),
                images = imageUrls,
            ),
            voice = null,
            replyTo = _replyTo.value?.truncatedReply(),
            false,
        )
        _messages.value = _messages.value + temp
        historySync.remember(temp)
        messageIds += clientMessageId
        pendingOptimisticIds += clientMessageId
        val replyId = _replyTo.value?._id

        // The ack decides whether the temp stays or the content goes back to the composer.
        socket.sendMessage(
            ticketId = ticketId,
            text = text,
            nickname = nickname,
            role = role,
            images = imageUrls,
            replyToMessageId = replyId,
            clientMessageId = temp._id,
        ) { ack ->
            handleSendAck(ack, temp._id, text, images, replySnapshot)
        }
        _replyTo.value = null
    }

    // ─── client-side cooldown ─────────────────────────────────────────────────────────────
    /**
     * Reconciles a text send's ack: accepted → nothing; otherwise remove the optimistic
     * bubble and hand the content back to the composer.
     */
    private fun handleSendAck(
        ack: SendMessageAck?,
        tempId: String,
        text: String,
        images: List<PickedImage>,
        replySnapshot: TicketMessage?,
    ) {
        // A null ack changes nothing: the temp bubble stays and the cooldown state is not updated.
        if (ack == null) return
        sendGuard.apply(ack, nowMs())
        // Reconcile only a send that failed and is still pending.
        if (ack !is SendMessageAck.Accepted && tempId in pendingOptimisticIds) {
            removeOptimistic(tempId)
            // Hand the content back to the composer. The image previews go back only when the
            // user hasn't picked replacements in the meantime.
            if (text.isNotEmpty()) _restoredText.tryEmit(text)
            // The old previews come back only when the strip is empty, so images picked since the
            // tap aren't overwritten.
            if (images.isNotEmpty() && _pendingImages.value.isEmpty()) _pendingImages.value = images
            // Restore the reply target only if none was picked since and it still exists.
            if (replySnapshot != null && _replyTo.value == null && replySnapshot._id in messageIds) {
                _replyTo.value = replySnapshot
            }
            if (ack is SendMessageAck.RateLimited) rejectKind = SendRejectKind.RETURNED
        }
        publishSendLimit()
    }

    /**
     * Uses the monotonic clock rather than wall time, so a device clock change can't shorten or
     * stretch a cooldown. Only differences between two readings mean anything; for example,
     * 2_500_000_000 ns becomes 2500 ms.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    /** Returns the remaining whole seconds (0 = not limited), clearing the state at the edge. */
    private fun refreshSendLimit(): Int {
        val now = nowMs()
        sendGuard.expire(now)
        val left = sendGuard.secondsLeft(now)
        // Once the window closes, the stored reject kind is dropped, so the next limit starts
        // without a stale kind.
        if (left == 0) rejectKind = null
        _sendLimit.value = SendLimitUi(
            cooldownSeconds = left,
            rejected = if (left > 0 && sendGuard.rejected) rejectKind ?: SendRejectKind.RETURNED else null,
            limit = sendGuard.limit,
            streakWarning = sendGuard.streakWarning,
        )
        return left
    }

    private fun publishSendLimit() {
        // No ticker is started when not limited; the refresh has already published the zero state.
        if (refreshSendLimit() <= 0) return
        // At most one countdown loop runs; a live ticker picks up the new state on its next tick.
        if (cooldownTicker?.isActive == true) return // one ticker at a time
        cooldownTicker = viewModelScope.launch {
            // Refreshes every 250 ms until no seconds are left. The final refresh publishes the
            // cleared state; a 3 s cooldown takes about 12 ticks.
            do {
                delay(250)
            } while (refreshSendLimit() > 0)
        }
    }

    fun dismissStreakWarning() {
        sendGuard.dismissStreak()
        publishSendLimit()
    }

    // ─── voice messages ───────────────────────────────────────────────────────────────────
    // The recording lives in the shared VoiceRecorderController; the view model owns the
    // ticket-specific part — the gate, the second upload step and the optimistic bubble.

    private val _voiceEnabled = MutableStateFlow(false)
    val voiceEnabled: StateFlow<Boolean> = _voiceEnabled.asStateFlow()

    val voiceRecording = voiceRecorder.phase.map { it == VoiceRecorderPhase.RECORDING }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val voicePreview = voiceRecorder.phase.map { it == VoiceRecorderPhase.PREVIEW }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val voiceElapsedMs = voiceRecorder.elapsedMs
    val voiceWarning = voiceRecorder.warning
    val voiceTooShort = voiceRecorder.tooShort
    val voiceLiveLevels = voiceRecorder.liveLevels
    val voiceDraftUri = voiceRecorder.draft.map { draft -> draft?.let { Uri.fromFile(it.file).toString() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val voiceDraftWaveform = voiceRecorder.draft.map { it?.waveform.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val voiceDraftDurationMs = voiceRecorder.draft.map { it?.durationMs ?: 0 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** The recorder's own failures and the upload failure, combined into one UI error. */
    private val latestUploadError = MutableStateFlow<VoiceErrorUi?>(null)
    val voiceError: StateFlow<VoiceErrorUi?> =
        combine(voiceRecorder.errorKind, latestUploadError) { kind, upload ->
            // The recorder's own error wins (Denied goes to the screen's alert), else the upload error.
            ChatViewModelVoiceError()(kind, upload)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val voiceNeedsPermission = voiceRecorder.needsPermission

    fun dismissVoiceError() {
        latestUploadError.value = null
        voiceRecorder.dismissError()
    }

    /** Pulls a fresh voice config and applies it. */
    fun refreshVoiceConfig() {
        viewModelScope.launch {
            val config = voiceConfigProvider.current()
            _voiceEnabled.value = config.enabled
            voiceRecorder.maxDurationSec = config.maxDurationSec
        }
    }

    fun onVoicePermissionResult(granted: Boolean) = voiceRecorder.onPermissionResult(granted)
    fun startVoiceRecording() = voiceRecorder.start()
    fun stopVoiceRecording() = voiceRecorder.stop()
    fun cancelVoiceRecording() = voiceRecorder.cancel()
    fun discardVoicePreview() = voiceRecorder.discardPreview()

    /** Drops the recorder back to idle. */
    fun resetVoiceRecorder() {
        voiceRecorder.reset()
    }

    /** Uploads the finished take and emits it over the socket. */
    fun sendVoice() {
        val draft = voiceRecorder.draft.value ?: return
        viewModelScope.launch { sendVoiceInternal(draft) }
    }

    private suspend fun sendVoiceInternal(draft: VoiceDraft) {
        if (_isClosed.value) return // same guard the text path has
        // Returns before the recorder reset, so the preview survives and the user can tap again
        // after the cooldown.
        if (sendGuard.coolingDown(nowMs())) return // the preview stays, a second tap waits
        val nickname = displayNickname()
        val role = user?.role ?: "user"
        val replySnapshot = _replyTo.value
        val replyId = replySnapshot?._id
        val clientMessageId = "temp-${UUID.randomUUID()}"

        // Optimistic bubble straight away; the local uri is enough to play it back before the
        // server copy exists.
        val temp = TicketMessage(
            _id = clientMessageId,
            senderID = user?._id ?: "",
            chatID = ticketId,
            nickname = nickname,
            role = role,
            message = TicketMessage.Body(msg = "", sendTime = moscowSendTimeFormatter.format(Instant.now())),
            voice = VoiceMeta(
                url = Uri.fromFile(draft.file).toString(),
                durationMs = draft.durationMs,
                waveform = draft.waveform,
                transcriptStatus = TranscriptStatus.NONE,
            ),
            replyTo = replySnapshot?.truncatedReply(),
            false,
        )
        // The voice bubble appears before the upload, playing from the local file uri. An upload
        // failure below removes it again.
        _messages.value = _messages.value + temp
        historySync.remember(temp)
        messageIds += clientMessageId
        pendingOptimisticIds += clientMessageId
        _replyTo.value = null
        // The draft is cleared here, so a failed upload loses the take; only the error is shown.
        voiceRecorder.reset()

        _isUploading.value = true
        val url = try {
            api.uploadVoice(ticketId, draft.file)
        } catch (_: Exception) {
            _isUploading.value = false
            removeOptimistic(clientMessageId)
            latestUploadError.value = VoiceErrorUi.UploadFailed
            return
        }
        _isUploading.value = false
        emitVoice(nickname, role, replyId, url, draft, clientMessageId, retried = false)
    }

    /** Sends the uploaded voice note over the socket; [retried] marks the one allowed resend. */
    private fun emitVoice(
        nickname: String, role: String, replyId: String?, url: String,
        draft: VoiceDraft, clientMessageId: String, retried: Boolean,
    ) {
        socket.sendMessage(
            ticketId = ticketId,
            text = "",
            nickname = nickname,
            role = role,
            images = null,
            // A reply target deleted in the meantime is dropped.
            replyToMessageId = replyId?.takeIf { !socket.messageVisibility.isDeleted(ticketId, it) },
            voicePath = url,
            voiceDurationMs = draft.durationMs,
            voiceWaveform = draft.waveform,
            clientMessageId = clientMessageId,
        ) { ack ->
            handleVoiceAck(ack, clientMessageId, retried) {
                // The resend carries retried = true. A second rate limit then falls into the else
                // branch, which removes the bubble and reports UploadFailed.
                emitVoice(nickname, role, replyId, url, draft, clientMessageId, retried = true)
            }
        }
    }

    private fun handleVoiceAck(
        ack: SendMessageAck?, clientMessageId: String, retried: Boolean,
        resend: () -> Unit,
    ) {
        if (ack == null) return
        sendGuard.apply(ack, nowMs())
        if (ack !is SendMessageAck.Accepted && clientMessageId in pendingOptimisticIds) {
            when {
                // A rate-limit gets ONE quiet retry once the window reopens.
                ack is SendMessageAck.RateLimited && !retried -> {
                    rejectKind = SendRejectKind.VOICE_RETRY
                    viewModelScope.launch {
                        // The server's delay plus a 300 ms margin; for example, retryAfterMs = 2000
                        // waits 2300 ms.
                        delay(ack.retryAfterMs + VOICE_RETRY_MARGIN_MS)
                        // The user may have bailed meanwhile.
                        if (clientMessageId in pendingOptimisticIds) resend()
                    }
                }
                // The server already holds this message, so resending would duplicate it. A reload
                // brings the saved copy in instead.
                ack is SendMessageAck.Rejected && ack.code == "replay" -> {
                    // The message was already saved — drop the optimistic bubble and reload
                    // from the server instead of sending it again.
                    removeOptimistic(clientMessageId)
                    viewModelScope.launch { load() }
                }
                else -> {
                    removeOptimistic(clientMessageId)
                    latestUploadError.value = VoiceErrorUi.UploadFailed
                }
            }
        }
        // Runs for every non-null ack, accepted ones too, so a limit reported on success still
        // starts the countdown.
        publishSendLimit()
    }

    private fun removeOptimistic(clientMessageId: String) {
        historySync.forget(clientMessageId)
        _messages.value = _messages.value.filterNot { it._id == clientMessageId }
        messageIds.remove(clientMessageId)
        pendingOptimisticIds.remove(clientMessageId)
    }

    // ─── transcripts (opt-in) ─────────────────────────────────────────────────────────────
    fun requestTranscript(messageId: String) {
        if (socket.messageVisibility.isDeleted(ticketId, messageId)) return
        // Shown as pending at once. Only "none" and "failed" change it here; other statuses wait
        // for the socket transcript event.
        setTranscriptStatus(messageId, TranscriptStatus.PENDING)
        viewModelScope.launch {
            runCatching { api.requestTranscription(messageId) }.onSuccess { response ->
                when (response.status) {
                    // Transcription unavailable server-side — back to NONE.
                    "none" -> setTranscriptStatus(messageId, TranscriptStatus.NONE)
                    "failed" -> setTranscriptStatus(messageId, TranscriptStatus.FAILED)
                    else -> Unit
                }
            }.onFailure { setTranscriptStatus(messageId, TranscriptStatus.FAILED) }
        }
    }

    private fun setTranscriptStatus(messageId: String, status: TranscriptStatus) {
        val current = _messages.value
        val index = current.indexOfFirst { it._id == messageId }
        // A no-op for unknown ids and for messages without voice.
        if (index < 0) return
        val message = current[index]
        val voice = message.voice ?: return
        _messages.value = current.toMutableList().also {
            it[index] = message.copy(voice = voice.copy(transcriptStatus = status))
        }
        _messages.value[index].let(historySync::remember)
    }

    /** Socket `messageTranscript`. Buffers events that race ahead of their message bubble. */
    fun applyTranscript(payload: TranscriptEvent) {
        if (payload.ticketId != ticketId || socket.messageVisibility.isDeleted(ticketId, payload.messageId)) return
        val current = _messages.value
        val index = current.indexOfFirst { it._id == payload.messageId }
        // Buffered until the bubble arrives; a newer event for the same id replaces the older one.
        if (index < 0) {
            earlyTranscripts[payload.messageId] = payload
            return
        }
        val message = current[index]
        _messages.value = current.toMutableList().also {
            it[index] = message.withTranscript(payload)
        }
        _messages.value[index].let(historySync::remember)
    }

    /** Applies a transcript event to a voice message; the text is set only once it's done. */
    private fun TicketMessage.withTranscript(payload: TranscriptEvent): TicketMessage {
        val meta = voice ?: return this
        // The text is set only when the status is DONE; other statuses just update the status.
        val visibleText = if (payload.status == TranscriptStatus.DONE) {
            message.copy(msg = payload.text)
        } else {
            message
        }
        return copy(
            message = visibleText,
            voice = meta.copy(
                durationMs = payload.durationMs?.takeIf { it > 0 } ?: meta.durationMs,
                transcriptStatus = payload.status,
            ),
        )
    }

    /** Applies buffered transcripts that arrived before their messages. */
    private fun drainEarlyTranscripts(list: List<TicketMessage>): List<TicketMessage> {
        if (earlyTranscripts.isEmpty()) return list
        return list.map { message ->
            val event = earlyTranscripts.remove(message._id) ?: return@map message
            message.withTranscript(event)
        }
    }

    /** The reply snapshot for an optimistic message: the target's text, voice url and sender. */
    private fun TicketMessage.truncatedReply() = TicketMessage.Reply(
        _id = _id, nickname = nickname, role = role,
        message = TicketMessage.Body(
            msg = message.msg,
            voice = voice?.let { VoiceReplyMeta(it.url) },
        ),
        senderTitle = senderTitle,
    )

    // ─── typing ───────────────────────────────────────────────────────────────────────────
    fun typingChanged(text: String) = socket.sendTyping(ticketId, text)

    // ─── helpers ──────────────────────────────────────────────────────────────────────────
    /**
     * Tells the server which support messages the user has seen; [upToMessageId] is the newest
     * support message now on screen. Best-effort: failures are ignored.
     */
    private suspend fun markRead(upToMessageId: String) {
        try {
            val endpoint = TicketsApi.read(ticketId)
            val body = TicketsApi.ReadBody(upToMessageId)
            val payload = api.encodeBody(body)
            val response = api.send(endpoint, "POST", payload)
            // A blank body is accepted without decoding; any error is swallowed below.
            if (!response.isBlank()) {
                api.json.decodeFromString(EmptyResponse.serializer(), response)
            }
        } catch (_: Exception) {
        }
    }

    fun imageUrl(relativePath: String): String = api.imageUrl(relativePath)

    companion object {
        // Extra wait on top of the server's retry delay before a voice resend.
        private const val VOICE_RETRY_MARGIN_MS = 300L

        // Pinned to Europe/Moscow; seeds the optimistic messages' timestamp.
        val moscowSendTimeFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale("ru", "RU"))
                .withZone(ZoneId.of("Europe/Moscow"))
    }

    @AssistedFactory
    interface Factory {
        fun create(ticketId: String): ChatViewModel
    }
}
