/*
 * Renders one support-ticket chat as a full-screen Compose tree that collects the ChatViewModel's
 * state flows and draws a reversed message list under floating glass header and input bars sharing
 * one haze backdrop. Gestures set local overlay state (context-menu target, viewer item,
 * attach-sheet flag, highlighted id), and each overlay's actions call back into the view model or
 * into the top-level helpers at the end. Photo saving goes through requestSave, which either
 * starts a storage-permission request and parks the URL in pendingSaveUrl for the launcher
 * callback, or saves at once through runSave. The view model is started on resume and stopped on
 * pause or disposal, and any voice recording is cancelled when the screen leaves composition.
 */
package io.evvitra.support.feature.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import io.evvitra.support.core.designsystem.ChatWallpaper
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.ConnectionStatus
import io.evvitra.support.core.models.TicketMessage
import io.evvitra.support.feature.auth.components.LogoGlyph
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * ChatScreen — root composable.
 */
@Composable
fun ChatScreen(
    ticketId: String,
    toasts: ToastCenter,
    onBack: () -> Unit,
    onCreateNewTicket: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ChatViewModel = hiltViewModel<ChatViewModel, ChatViewModel.Factory>(
        key = "chat-$ticketId",
        creationCallback = { it.create(ticketId) },
    ),
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val context = LocalContext.current
    // Coroutines launched from click and launcher callbacks run in this scope, which is cancelled
    // when ChatScreen leaves composition, so saves, copies and scrolls still running at that point
    // are abandoned.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating in the background while keeping their last value.
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val isClosed by viewModel.isClosed.collectAsStateWithLifecycle()
    val connectionStatus by viewModel.connectionStatus.collectAsStateWithLifecycle()

    // Shared haze source for chat content. The bottom input bar also uses
    // this backdrop so input and message pills use the same glass material.
    val hazeState = remember { HazeState() }

    // One list state is shared by the scroll FAB, the new-message auto-scroll, quote jumps and the
    // viewer's jump handler, so all of them move the same LazyColumn.
    val listState = rememberLazyListState()

    // Focus + keyboard for the input bar.
    val inputFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Request focus whenever the reply banner appears.
    val replyTo by viewModel.replyTo.collectAsStateWithLifecycle()
    // Keyed on the boolean, not on replyTo itself, so switching the reply from one message to
    // another keeps the key true and does not re-run the effect; focus is requested only on a null
    // to non-null change.
    LaunchedEffect(replyTo != null) {
        if (replyTo != null) {
            inputFocusRequester.requestFocus()
        }
    }

    // Id of the message currently highlighted in the list.
    val highlightedState = remember { mutableStateOf<String?>(null) }
    // The delegate reads and writes the same MutableState object that is handed to
    // MessageJumpHandler, so the viewer's jump action and the quote tap set one highlight.
    var highlightedMessageId by highlightedState
    // Long-press context menu target (message + screen-space anchor).
    var contextTarget by remember { mutableStateOf<MessageContextTarget?>(null) }
    // Fullscreen image viewer target.
    var viewerItem by remember { mutableStateOf<ViewerItem?>(null) }
    // Attach/photo sheet visibility.
    var showAttachSheet by remember { mutableStateOf(false) }

    // Measured heights of the floating chrome — used as content padding so the
    // glass bars don't cover messages (reverseLayout: 0 = newest lives at BOTTOM).
    var headerHeightPx by remember { mutableIntStateOf(0) }
    // Both heights stay 0 until the first onSizeChanged callback, so on the first frame the list
    // is padded by Spacing.md alone and shifts once the bars are measured.
    var inputHeightPx by remember { mutableIntStateOf(0) }
    val headerHeight = with(density) { headerHeightPx.toDp() }
    // For example 168 px at a density of 3 becomes 56 dp, which is then added to Spacing.md as the
    // list's bottom padding.
    val inputHeight = with(density) { inputHeightPx.toDp() }

    // Lifecycle: start VM on resume, stop it on pause.
    LifecycleResumeEffect(ticketId) {
        // Keyed on ticketId, so a new ticket id runs onPauseOrDispose for the old run (stop)
        // before start runs again.
        viewModel.start()
        // This stop also runs when the composable is disposed while resumed, so start and stop
        // calls stay paired.
        onPauseOrDispose { viewModel.stop() }
    }

    // Drop stale overlay targets when the message list changes, so an
    // overlay never points at a now-missing message.
    val messageIds = messages.map { it._id }
    // The key is the id list, and List equality compares elements, so the effect re-runs when ids
    // are added, removed or reordered but not when only a message's contents change.
    LaunchedEffect(messageIds) {
        val live = messages.map { it._id }.toSet()
        // For example, if a long-pressed message disappears from the flow, its id is missing from
        // live and the menu closes instead of acting on a gone message.
        contextTarget?.message?._id?.let { if (it !in live) contextTarget = null }
        viewerItem?.message?._id?.let { if (it !in live) viewerItem = null }
    }

    // Refresh voice config whenever the chat screen mounts.
    LaunchedEffect(Unit) { viewModel.refreshVoiceConfig() }
    // onDispose fires only when ChatScreen leaves composition; a plain pause is handled by the
    // stop call in the resume effect above.
    DisposableEffect(Unit) {
        onDispose {
            // Discard any in-flight recording when leaving the screen.
            viewModel.cancelVoiceRecording()
        }
    }

    // Voice error → error toast. Denied is left to the alert below.
    val voiceError by viewModel.voiceError.collectAsStateWithLifecycle()
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the LaunchedEffect coroutine.
    val micNotFoundText = stringResource(R.string.chat_voice_mic_not_found)
    val micOtherText = stringResource(R.string.chat_voice_mic_other)
    val unsupportedText = stringResource(R.string.chat_voice_unsupported)
    val uploadErrorText = stringResource(R.string.chat_voice_upload_error)
    // Each non-null error other than Denied shows one toast and then calls dismissVoiceError;
    // Denied maps to null, so neither runs and the error stays set for the alert further down.
    LaunchedEffect(voiceError) {
        val msg = when (voiceError) {
            null -> null
            VoiceErrorUi.NotFound -> micNotFoundText
            VoiceErrorUi.Other -> micOtherText
            VoiceErrorUi.Unsupported -> unsupportedText
            VoiceErrorUi.UploadFailed -> uploadErrorText
            VoiceErrorUi.Denied -> null
        }
        if (msg != null) {
            toasts.show(ToastKind.Error, msg)
            viewModel.dismissVoiceError()
        }
    }

    // Voice too-short → Info toast.
    val voiceTooShort by viewModel.voiceTooShort.collectAsStateWithLifecycle()
    val tooShortText = stringResource(R.string.chat_voice_too_short)
    // Keyed on the boolean and never dismissed here, so the toast shows once per false to true
    // change; the flag must drop back to false before the same toast can show again.
    LaunchedEffect(voiceTooShort) {
        if (voiceTooShort) {
            toasts.show(ToastKind.Info, tooShortText)
        }
    }

    // When the ticket transitions to closed: hide keyboard + drop focus from input.
    LaunchedEffect(isClosed) {
        // Only the open to closed change acts; if the ticket were reported open again, focus is
        // left as it is.
        if (isClosed) {
            keyboardController?.hide()
            focusManager.clearFocus()
        }
    }

    // Pre-fetch all user-facing strings before the handlers so the (sync)
    // onClick lambdas don't have to reach into the Composable.
    val toastSaved = stringResource(R.string.chat_context_menu_saved_toast)
    val toastSaveFailed = stringResource(R.string.chat_context_menu_save_failed)
    val toastSavePerm = stringResource(R.string.chat_context_menu_save_permission)
    val toastCopyPhoto = stringResource(R.string.chat_context_menu_copied_photo_toast)
    val toastCopyPhotoFailed = stringResource(R.string.chat_context_menu_copy_photo_failed)
    val toastCopiedText = stringResource(R.string.chat_context_menu_copied_text_toast)
    val toastHeaderCopied = stringResource(R.string.chat_header_id_copied_toast)
    val overlayShowInChat = stringResource(R.string.chat_viewer_show_in_chat)
    val overlaySavePhoto = stringResource(R.string.chat_context_menu_save_photo)
    val overlayReply = stringResource(R.string.chat_context_menu_reply)

    // Pending save URL while we wait for the runtime-permission callback.
    var pendingSaveUrl by remember { mutableStateOf<String?>(null) }
    // The permission result carries no URL, so the URL comes from pendingSaveUrl, which
    // requestSave sets just before launching this request.
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val url = pendingSaveUrl
        // Cleared before acting so a later, unrelated permission result cannot save the same URL
        // twice.
        pendingSaveUrl = null
        // A result with no pending URL, such as one delivered after the state was reset, is
        // ignored.
        if (url == null) return@rememberLauncherForActivityResult
        if (granted) {
            scope.launch {
                runSave(context, toasts, toastSaved, toastSavePerm, toastSaveFailed, url)
            }
        } else {
            // On denial the save is not attempted at all; only the permission toast is shown.
            toasts.show(ToastKind.Error, toastSavePerm)
        }
    }

    // Voice permission launcher; the result feeds straight back into the VM.
    val voiceNeedsPermission by viewModel.voiceNeedsPermission.collectAsStateWithLifecycle()
    val voicePermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> viewModel.onVoicePermissionResult(granted) }
    // Launches the system RECORD_AUDIO prompt on each false to true change of the flag; the answer
    // goes back through onVoicePermissionResult in the launcher above.
    LaunchedEffect(voiceNeedsPermission) {
        if (voiceNeedsPermission) {
            voicePermLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Gallery picker (multiple selection, up to 5 items).
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ImagePickerService.SELECTION_LIMIT),
    ) { uris ->
        if (uris.isNotEmpty()) scope.launch { chatScreenPickImages(viewModel, context, uris) }
    }

    // File picker for images outside the gallery.
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) scope.launch { chatScreenOpenDocuments(viewModel, context, uris) }
    }

    // Camera capture.
    var cameraUri: Uri? by remember { mutableStateOf(null) }
    // cameraUri is filled by the sheet's onCamera just before launch, because TakePicture reports
    // only a boolean and the file location must be remembered separately.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val uri = cameraUri
        // Cleared before use so a later capture cannot reuse a stale output URI.
        cameraUri = null
        // A cancelled capture (success false) leaves the file unprocessed and nothing is sent.
        if (success && uri != null) {
            scope.launch { chatScreenTakePicture(context, uri, viewModel) }
        }
    }

    // Opening the sheet drops keyboard / focus from the input first.
    fun openAttachSheet() {
        // Focus is cleared and the keyboard hidden before the sheet shows, so the IME does not
        // stay open over the sheet.
        focusManager.clearFocus()
        keyboardController?.hide()
        showAttachSheet = true
    }

    // Show scroll-to-bottom FAB when the user has scrolled away from the
    // latest message (>200 dp offset).
    val pxThreshold = with(density) { 200.dp.toPx() }
    val showScrollFab by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every
        // scrolled pixel.
        derivedStateOf {
            // With reverseLayout, index 0 is the newest message, so any first visible index above
            // 0 already means the newest message has been scrolled past.
            listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > pxThreshold
        }
    }

    // Keyed on the count, so it runs when messages are added or removed but not when an existing
    // one is edited.
    LaunchedEffect(messages.size) {
        // Reverse layout: scroll to top (index 0) = bottom in UI.
        if (messages.isEmpty()) return@LaunchedEffect
        val firstVisible = listState.firstVisibleItemIndex
        // Auto-scroll happens only when the user is already at the newest message or one item away
        // and not dragging; for example, someone reading history at index 20 is not pulled down by
        // a new message.
        if (firstVisible <= 1 && !listState.isScrollInProgress) {
            // scrollToItem jumps without animation, so new messages snap into view.
            listState.scrollToItem(0)
        }
    }

    // Children of this Box are drawn in order: content, header, bottom bar, FAB, then the
    // overlays, so each later overlay covers the earlier ones.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.bgBase),
    ) {
        // Content is the haze source so the glass bars can blur it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(state = hazeState)
                // Dismiss keyboard on tap anywhere on the message list / empty area.
                .pointerInput(Unit) {
                    // Taps on the list area clear focus and hide the keyboard, matching what the
                    // attach sheet does before it opens.
                    detectTapGestures(
                        onTap = {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                        },
                    )
                },
        ) {
            ChatWallpaper(
                kind = viewModel.wallpaperKind,
                modifier = Modifier.fillMaxSize(),
            )
            // The spinner replaces the list only for the first load; once any message exists,
            // further loading continues with the list visible.
            if (isLoading && messages.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(44.dp),
                    color = palette.accent,
                )
            } else {
                // reverseLayout = true: index 0 = newest, placed at the BOTTOM,
                // so the list is fed newest-first.
                val reversedMessages = remember(messages) { messages.asReversed() }
                // The padding uses the measured bar heights, so the oldest and newest items can
                // scroll clear of the floating header and input bar.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        top = headerHeight + Spacing.md,
                        bottom = inputHeight + Spacing.md,
                    ),
                    reverseLayout = true,
                ) {
                    // Keys must be unique within the list, because LazyColumn rejects duplicate
                    // keys; keying by id also keeps scroll position steady when new messages are
                    // inserted at index 0.
                    items(
                        reversedMessages,
                        key = { it._id },
                    ) { msg ->
                        MessageBubble(
                            message = msg,
                            isOwn = msg.senderID == viewModel.userID,
                            imageUrl = ImageUrlFunction(viewModel),
                            onReply = ReplyToAction(viewModel, msg),
                            onRequestTranscript = TranscriptRequestFunction(viewModel),
                            isHighlighted = highlightedMessageId == msg._id,
                            // Tap on a reply quote → jump to the quoted message.
                            onQuoteTap = { repliedId ->
                                val index = reversedMessages.indexOfFirst { it._id == repliedId }
                                if (index >= 0) {
                                    // The index found in reversedMessages is the LazyColumn item
                                    // index, since the list is fed in that order; for example, the
                                    // third newest message is index 2. A quoted id that is not in
                                    // the loaded list does nothing.
                                    highlightedMessageId = repliedId
                                    scope.launch { listState.animateScrollToItem(index) }
                                }
                            },
                            // Long-press → captured anchor + context menu.
                            onLongPress = { anchor -> contextTarget = MessageContextTarget(msg, anchor) },
                            // Tap thumbnail → fullscreen viewer.
                            onImageTap = { url -> viewerItem = ViewerItem(message = msg, url = url) },
                        )
                    }
                }
            }
        }

        // Top bar (back + status centre + logo right), floating over the list.
        ChatHeaderBar(
            status = connectionStatus,
            hazeState = hazeState,
            onBack = onBack,
            onCopyId = {
                @Suppress("DEPRECATION")
                clipboard.setText(AnnotatedString(ticketId))
                toasts.show(ToastKind.Success, toastHeaderCopied)
            },
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .onSizeChanged { headerHeightPx = it.height },
        )

        // Bottom bar OR closed-ticket banner, floating over the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .onSizeChanged { inputHeightPx = it.height },
        ) {
            // The wrapper's onSizeChanged measures whichever of banner or input bar is shown, so
            // the list padding and FAB offset follow the swap.
            if (isClosed) {
                ClosedTicketBanner(onCreateNew = onCreateNewTicket)
            } else {
                ChatInputBar(
                    viewModel = viewModel,
                    hazeState = hazeState,
                    focusRequester = inputFocusRequester,
                    onAttachTap = { openAttachSheet() },
                )
            }
        }

        // Scroll-to-bottom FAB: bottom-end, above input bar. Hidden while the
        // loading stub is showing.
        val showFab = showScrollFab && (!isLoading || messages.isNotEmpty())
        // Hidden while the loading spinner stub is up, that is while loading with no messages;
        // bottom padding puts it above whichever bottom bar is shown, animating with a 150 ms fade
        // plus a scale from 0.8.
        androidx.compose.animation.AnimatedVisibility(
            visible = showFab,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = Spacing.md, bottom = inputHeight + Spacing.md),
            enter = fadeIn(animationSpec = tween(150)) +
                scaleIn(animationSpec = tween(150), initialScale = 0.8f),
            exit = fadeOut(animationSpec = tween(150)) +
                scaleOut(animationSpec = tween(150), targetScale = 0.8f),
        ) {
            // Tapping animates to index 0, which reverseLayout places at the bottom, where the
            // newest message is.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .glassSurface(
                        state = hazeState,
                        shape = CircleShape,
                        tint = palette.bgElevated.copy(alpha = 0.72f),
                        stroke = palette.strokeOverlay,
                    )
                    .clickable { scope.launch { listState.animateScrollToItem(0) } },
                contentAlignment = Alignment.Center,
            ) {
                // The right chevron rotated by 90 degrees points down, toward the newest messages.
                DSIconView(DSIcon.ChevronRight, 16.dp, palette.textPrimary, Modifier.rotate(90f))
            }
        }

        // Long-press context menu.
        contextTarget?.let { target ->
            MessageContextMenu(
                message = target.message,
                anchor = target.anchor,
                hazeState = hazeState,
                onReply = {
                    viewModel.setReplyTo(target.message)
                    contextTarget = null
                },
                onCopyText = {
                    @Suppress("DEPRECATION")
                    clipboard.setText(AnnotatedString(target.message.message.msg))
                    contextTarget = null
                    toasts.show(ToastKind.Success, toastCopiedText)
                },
                onSavePhoto = {
                    contextTarget = null
                    val url = firstImageUrl(viewModel, target.message) ?: return@MessageContextMenu
                    requestSave(
                        context, saveLauncher, scope, { pendingSaveUrl = it }, toasts,
                        toastSaved, toastSavePerm, toastSaveFailed, url,
                    )
                },
                onCopyPhoto = {
                    contextTarget = null
                    val url = firstImageUrl(viewModel, target.message) ?: return@MessageContextMenu
                    scope.launch {
                        // contextTarget was cleared before this coroutine starts, so the menu
                        // closes at once and the toast arrives once the copy finishes or fails.
                        copyImageWithToast(context, url, toasts, toastCopyPhoto, toastCopyPhotoFailed)
                    }
                },
                onSharePhoto = {
                    contextTarget = null
                    val url = firstImageUrl(viewModel, target.message) ?: return@MessageContextMenu
                    scope.launch {
                        // A failed share shows the same failure string as a failed photo copy.
                        shareImageWithToast(context, url, toasts, toastCopyPhotoFailed)
                    }
                },
                onDismiss = { contextTarget = null },
            )
        }

        // Fullscreen image viewer.
        viewerItem?.let { item ->
            ImageViewerScreen(
                url = item.url,
                actions = listOf(
                    ImageViewerAction(
                        title = overlayShowInChat,
                        icon = DSIcon.ShowInChat,
                        handler = { MessageJumpHandler(messages.asReversed(), scope, listState, highlightedState)(item.message._id) },
                    ),
                    ImageViewerAction(
                        title = overlaySavePhoto,
                        icon = DSIcon.Download,
                        handler = {
                            requestSave(
                                context, saveLauncher, scope, { pendingSaveUrl = it }, toasts,
                                toastSaved, toastSavePerm, toastSaveFailed, item.url,
                            )
                        },
                    ),
                    ImageViewerAction(
                        title = overlayReply,
                        icon = DSIcon.Reply,
                        handler = { viewModel.setReplyTo(item.message) },
                    ),
                ),
                onClose = { viewerItem = null },
            )
        }

        // Attach sheet (Camera / Gallery / File).
        if (showAttachSheet) {
            // Camera availability is queried again on each recomposition while the sheet is shown;
            // the sheet is hidden only through onDismiss.
            AttachPhotoSheet(
                hazeState = hazeState,
                isCameraAvailable = ImagePickerService.isCameraAvailable(context),
                onCamera = {
                    val uri = ImagePickerService.newCameraOutput(context)
                    cameraUri = uri
                    cameraLauncher.launch(uri)
                },
                onLibrary = {
                    galleryLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                onFiles = { fileLauncher.launch(arrayOf("image/*")) },
                onDismiss = { showAttachSheet = false },
            )
        }

        // Permission-denied alert, shown when the ViewModel reports
        // VoiceErrorUi.Denied. Offers a deep link into the app settings.
        if (voiceError == VoiceErrorUi.Denied) {
            // Both actions call dismissVoiceError, so the alert is expected to go away once the
            // view model reports no error; opening settings comes first so the intent starts
            // before that state change.
            VoiceMicDeniedAlert(
                onOpenSettings = {
                    openAppSettings(context)
                    viewModel.dismissVoiceError()
                },
                onDismiss = { viewModel.dismissVoiceError() },
            )
        }

        // Closed-ticket modal, drawn last so it covers everything else.
        if (isClosed) {
            // Drawn after everything else, so it sits above the banner, menu, viewer and alert
            // whenever the ticket is closed.
            ClosedTicketModal(onBack = onBack)
        }
    }
}

// ────────────────────────── header bar ──────────────────────

/**
 * Glass header — back chevron + EvviTra wordmark with connection status
 * (tap to copy ticket id) + logo.
 */
@Composable
private fun ChatHeaderBar(
    status: io.evvitra.support.core.models.ConnectionStatus,
    hazeState: HazeState,
    onBack: () -> Unit,
    onCopyId: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val backDesc = stringResource(R.string.common_actions_back)
    // The same 0.72 alpha tint is used by all three glass pieces so they read as one material.
    val glassTint = palette.bgElevated.copy(alpha = 0.72f)
    // statusBarsPadding is part of this Row, so the measured header height includes the status bar
    // inset and the list's top padding clears it too.
    Row(
        modifier = modifier
            .statusBarsPadding()
            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Back-button — 44×44 glass circle.
        Box(
            modifier = Modifier
                .size(44.dp)
                .glassSurface(
                    state = hazeState,
                    shape = CircleShape,
                    tint = glassTint,
                    stroke = palette.strokeOverlay,
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBack,
                )
                .semantics { contentDescription = backDesc },
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(DSIcon.ChevronLeft, 20.dp, palette.accent)
        }

        // Equal weights on both spacers plus the 44 dp boxes at each end keep the wordmark pill
        // centred regardless of its text width.
        Spacer(Modifier.weight(1f))

        // Wordmark — glass pill with title + status; tap copies the ticket id.
        Column(
            modifier = Modifier
                .glassSurface(
                    state = hazeState,
                    shape = RoundedCornerShape(50),
                    tint = glassTint,
                    stroke = palette.strokeOverlay,
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onCopyId,
                )
                .padding(horizontal = Spacing.lg, vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "EvviTra",
                color = palette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Status wording and colour come from the two mappers below, both keyed on the same
            // ConnectionStatus.
            Text(
                text = connectionStatusText(status),
                color = connectionStatusColor(status),
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.weight(1f))

        // Logo — 44×44 mirror of back so the wordmark is centred.
        Box(
            modifier = Modifier
                .size(44.dp)
                .glassSurface(
                    state = hazeState,
                    shape = CircleShape,
                    tint = glassTint,
                    stroke = palette.strokeOverlay,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The logo box has no click handler; it exists to mirror the back button's width for
            // centring.
            LogoGlyph(24.dp, palette.accent)
        }
    }
}

/**
 * The when is used as an expression with no else, so Kotlin requires it to cover every
 * ConnectionStatus value; it is composable only because stringResource is.
 */
@Composable
private fun connectionStatusText(status: io.evvitra.support.core.models.ConnectionStatus): String =
    when (status) {
        io.evvitra.support.core.models.ConnectionStatus.Connected ->
            stringResource(R.string.chat_header_status_online)
        io.evvitra.support.core.models.ConnectionStatus.Connecting ->
            stringResource(R.string.errors_connection_connecting)
        io.evvitra.support.core.models.ConnectionStatus.Reconnecting ->
            stringResource(R.string.errors_connection_reconnecting)
        io.evvitra.support.core.models.ConnectionStatus.Disconnected ->
            stringResource(R.string.errors_connection_offline)
        io.evvitra.support.core.models.ConnectionStatus.Error ->
            stringResource(R.string.errors_connection_error)
    }

@Composable
private fun connectionStatusColor(
    status: io.evvitra.support.core.models.ConnectionStatus,
): Color {
    val palette = LocalPalette.current
    // Connecting and Reconnecting share the warning colour, and Disconnected and Error share the
    // muted colour, so within each pair only the text tells them apart.
    return when (status) {
        io.evvitra.support.core.models.ConnectionStatus.Connected -> palette.success
        io.evvitra.support.core.models.ConnectionStatus.Connecting,
        io.evvitra.support.core.models.ConnectionStatus.Reconnecting -> palette.warning
        io.evvitra.support.core.models.ConnectionStatus.Disconnected,
        io.evvitra.support.core.models.ConnectionStatus.Error -> palette.textMuted
    }
}

// ───────────────────────── save helpers ─────────────────────────

internal suspend fun runSave(
    context: Context,
    toasts: ToastCenter,
    savedToast: String,
    permToast: String,
    failedToast: String,
    url: String,
) {
    // Called both from requestSave and from the permission callback after a grant; NoPermission
    // can still come back from the saver and is reported with the same permission toast as a
    // denial.
    when (ImageSaver.saveRemoteImage(context, url)) {
        ImageSaver.SaveResult.Saved ->
            toasts.show(ToastKind.Success, savedToast)
        ImageSaver.SaveResult.NoPermission ->
            toasts.show(ToastKind.Error, permToast)
        ImageSaver.SaveResult.Failed ->
            toasts.show(ToastKind.Error, failedToast)
    }
}

/**
 * Single entry-point for "Save photo": asks for the runtime permission only
 * when the legacy storage permission is required and missing, otherwise
 * saves right away.
 */
private fun requestSave(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    onPendingUrl: (String) -> Unit,
    toasts: ToastCenter,
    savedToast: String,
    permToast: String,
    failedToast: String,
    url: String,
) {
    // The permission prompt is shown only when both conditions hold; otherwise the save runs at
    // once without asking.
    if (ImageSaver.requiresLegacyPermission() && !ImageSaver.hasLegacyStoragePermission(context)) {
        // Remember the URL until the permission callback arrives.
        onPendingUrl(url)
        // The return keeps the save from running now; it runs later from the launcher callback
        // only if permission is granted.
        launcher.launch(ImageSaver.legacyStoragePermission)
        return
    }
    // Runs on the caller's composition scope, so leaving the screen cancels a save still in
    // progress.
    scope.launch { runSave(context, toasts, savedToast, permToast, failedToast, url) }
}

/**
 * Opens the system app-details screen so the user can flip the
 * RECORD_AUDIO toggle. No-op if the intent fails.
 */
private fun openAppSettings(context: Context) {
    // The package URI built from this app's package name targets its own details page, where the
    // microphone permission can be switched on.
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context, and runCatching
    // drops any exception from startActivity, such as when no activity handles the intent.
    runCatching { context.startActivity(intent) }
}

/**
 * Only the first image is used; a message without images gives null, and callers then return after
 * already closing the menu, so nothing further happens.
 */
private fun firstImageUrl(viewModel: ChatViewModel, message: TicketMessage): String? =
    message.message.images?.firstOrNull()?.let { viewModel.imageUrl(it) }
