/*
 * Renders the chat composer's bottom bar and routes every user action back to ChatViewModel. The
 * bar collects the view model's reply, attachment, upload, voice and send-limit flows and derives
 * from them which controls to show and which to enable. Draft text lives in a saveable local state
 * that a restored draft may fill, and it is mirrored both ways into the state-based field inside
 * MessageField. Pasted or keyboard-inserted images go from the field's content receiver to
 * PickedImagesLoader. Pending images appear as draggable thumbnails. While recording or previewing
 * voice, the voice composer takes the place of the thumbnails and the input row.
 */
package io.evvitra.support.feature.chat

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.TransferableContent
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.HazeState
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.TicketMessage
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Нижняя панель чата — glass, fixed в flow.
 *
 * `navigationBarsPadding()` — отступ снизу на gesture-area.
 * `imePadding()` — поднимает bar над клавиатурой при открытом input'е (IME inset).
 *
 * Контроллы:
 * - **Attach button** — вызывает `onAttachTap`; disabled во время upload'а.
 * - **Reply bar** (если `replyTo != null`) — над preview, показывает цитируемое сообщение с cancel
 * - **Preview row** (если есть `pendingImages`) — горизонтальный ряд с thumbnail'ами + swipe-to-remove + ✕
 * - **Text field** — auto-grow до 120dp, paste-handler ловит images через [contentReceiver]
 * - **Mic button** — вместо send, когда voice включён, нет content'а и нет upload'а
 * - **Send button** — disabled пока нет content'а, идёт upload или cooldown
 */
@Composable
internal fun ChatInputBar(
    viewModel: ChatViewModel,
    hazeState: HazeState?,
    focusRequester: FocusRequester,
    onAttachTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context and scope are used only by the paste callback, which launches PickedImagesLoader
    // in this composition's scope, so a load still running is cancelled if the bar leaves
    // composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each flow is collected with lifecycle awareness: collection pauses while the lifecycle is
    // below STARTED, and any new value recomposes the bar.
    val replyTo by viewModel.replyTo.collectAsStateWithLifecycle()
    val pendingImages by viewModel.pendingImages.collectAsStateWithLifecycle()
    val isUploading by viewModel.isUploading.collectAsStateWithLifecycle()
    val voiceEnabled by viewModel.voiceEnabled.collectAsStateWithLifecycle()
    val voiceRecording by viewModel.voiceRecording.collectAsStateWithLifecycle()
    val voicePreview by viewModel.voicePreview.collectAsStateWithLifecycle()
    val voiceElapsedMs by viewModel.voiceElapsedMs.collectAsStateWithLifecycle()
    val voiceWarning by viewModel.voiceWarning.collectAsStateWithLifecycle()
    val voiceTooShort by viewModel.voiceTooShort.collectAsStateWithLifecycle()
    val voiceLiveLevels by viewModel.voiceLiveLevels.collectAsStateWithLifecycle()
    val voiceDraftUri by viewModel.voiceDraftUri.collectAsStateWithLifecycle()
    val voiceDraftWaveform by viewModel.voiceDraftWaveform.collectAsStateWithLifecycle()
    val voiceDraftDurationMs by viewModel.voiceDraftDurationMs.collectAsStateWithLifecycle()
    val sendLimit by viewModel.sendLimit.collectAsStateWithLifecycle()

    // saveable чтобы текст переживал смену конфигурации.
    // restored-value прилетает через viewModel.restoredText — см. LaunchedEffect ниже.
    var text by rememberSaveable { mutableStateOf("") }

    // Восстановление черновика: guard от overwrite если юзер уже печатает.
    LaunchedEffect(viewModel) {
        // A restored draft is applied only while the field is empty. If the user has typed "hel"
        // before the draft arrives, the draft is dropped rather than replacing their text.
        viewModel.restoredText.collect { restored ->
            if (text.isEmpty()) text = restored
        }
    }

    // во время cooldown кнопка send становится «серой кнопкой с числом»
    val isCoolingDown = sendLimit.cooldownSeconds > 0

    // Whitespace does not count as content. For example, text "  \n" with no pending images gives
    // false, while empty text with one pending image gives true.
    val hasContent = text.trim().isNotEmpty() || pendingImages.isNotEmpty()
    val showVoiceComposer = voiceRecording || voicePreview
    // The mic replaces send only when nothing would be sent and no upload is running. Cooldown is
    // not checked, so with empty text the mic shows even while a cooldown is counting down.
    val showMic = voiceEnabled && !hasContent && !isUploading
    // This value drives only the accent tint of SendButton. During cooldown it is false, which
    // gives the grey countdown button even when there is content.
    val sendHasContent = hasContent && !isCoolingDown
    // This value drives clickability. With content and an upload in progress, the button stays
    // tinted (sendHasContent is true) but does not respond to taps.
    val sendEnabled = hasContent && !isUploading && !isCoolingDown

    // navigationBarsPadding is applied before imePadding, so the bar clears the gesture area
    // normally and is lifted above the keyboard when it opens.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = Spacing.md, top = Spacing.sm, end = Spacing.md, bottom = Spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // anti-spam / streak warning — компакт-строка над всей панелью
        SendLimitNotice(
            state = sendLimit,
            hazeState = hazeState,
            onDismissStreak = { viewModel.dismissStreakWarning() },
        )

        // Reply preview / voice recorder / preview rows / composer row
        replyTo?.let { message ->
            ReplyBar(
                message = message,
                onCancel = { viewModel.setReplyTo(null) },
                modifier = Modifier.padding(bottom = Spacing.sm),
            )
        }

        // Recording and preview share one composer. While it shows, the image previews, attach
        // button, text field and send/mic button are all absent from the layout, but the text
        // draft stays in state.
        if (showVoiceComposer) {
            VoiceComposerView(
                isPreview = voicePreview,
                hazeState = hazeState,
                elapsedMs = voiceElapsedMs,
                warning = voiceWarning,
                tooShort = voiceTooShort,
                liveLevels = voiceLiveLevels,
                draftUri = voiceDraftUri,
                draftWaveform = voiceDraftWaveform,
                draftDurationMs = voiceDraftDurationMs,
                onCancel = { viewModel.cancelVoiceRecording() },
                onStop = { viewModel.stopVoiceRecording() },
                onDelete = { viewModel.discardVoicePreview() },
                onSend = { viewModel.sendVoice() },
            )
        } else {
            // The thumbnail row is laid out only when at least one image is pending, so an empty
            // list adds no bottom spacing.
            if (pendingImages.isNotEmpty()) {
                PreviewRow(
                    images = pendingImages,
                    onRemove = { id -> viewModel.removePendingImage(id) },
                    modifier = Modifier.padding(bottom = Spacing.sm),
                )
            }
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                AttachButton(
                    hazeState = hazeState,
                    // disabled только во время upload'а
                    enabled = !isUploading,
                    onClick = onAttachTap,
                )
                // MessageField reports every user edit here. The local draft and the view model's
                // typing signal are updated together, from the same string.
                MessageField(
                    text = text,
                    hazeState = hazeState,
                    focusRequester = focusRequester,
                    onTextChange = {
                        text = it
                        viewModel.typingChanged(it)
                    },
                    onReceiveImages = { uris ->
                        scope.launch {
                            // The loader receives the URIs exactly as the content receiver
                            // collected them. Each paste starts its own coroutine, so two quick
                            // pastes load independently.
                            PickedImagesLoader(context, uris, viewModel).load()
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                // The mic and send buttons occupy the same trailing slot, so exactly one of them
                // is in the row at a time.
                if (showMic) {
                    MicButton(hazeState = hazeState, onClick = { viewModel.startVoiceRecording() })
                } else {
                    // cooldownSeconds is passed through unchanged. SendButton shows the number
                    // whenever it is above zero, regardless of the other flags.
                    SendButton(
                        hazeState = hazeState,
                        hasContent = sendHasContent,
                        enabled = sendEnabled,
                        cooldownSeconds = sendLimit.cooldownSeconds,
                        onClick = {
                            val cleaned = text.trim()
                            if (cleaned.isNotEmpty() || pendingImages.isNotEmpty()) {
                                // Content is checked again at tap time, and the field is cleared
                                // before sending. The trimmed text is what gets sent: "  hi \n"
                                // becomes "hi", and an image-only send passes an empty string.
                                text = ""
                                viewModel.send(cleaned)
                            }
                        },
                    )
                }
            }
        }
    }
}

/** Кнопка микрофона — показывается когда нет текста/вложений и нет upload'а. */
@Composable
private fun MicButton(hazeState: HazeState?, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val label = stringResource(R.string.chat_voice_record)
    val shape = CircleShape
    // Unlike AttachButton, this button has no enabled state. The parent shows it only when showMic
    // is true.
    Box(
        modifier = Modifier
            .size(44.dp)
            .glassSurface(
                hazeState = hazeState,
                shape = shape,
                borderColor = palette.strokeOverlay,
            )
            .clickable { onClick() }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The mic glyph comes from VoiceIconView rather than DSIconView but uses the same 20dp
        // size and accent tint as the attach icon.
        VoiceIconView(VoiceGlyph.Mic, size = 20.dp, tint = palette.accent)
    }
}

// MARK: - Reply Bar

@Composable
private fun ReplyBar(
    message: TicketMessage,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val cornerShape = RoundedCornerShape(Radius.sm)

    val cancelLabel = stringResource(R.string.chat_a11y_cancel_reply)

    // The drawBehind stripe runs after clip and background and before padding. It therefore covers
    // the full padded height at the left edge, and the rounded clip trims its corners.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(cornerShape)
            .background(palette.accentAlpha08)
            .drawBehind {
                // 3dp accent-полоса слева
                drawRect(
                    color = palette.accent,
                    size = Size(3.dp.toPx(), size.height),
                )
            }
            .padding(Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Staff replies are labelled through staffSenderLabel with the staff title; all other
            // senders show their nickname.
            val header = if (message.isStaff) staffSenderLabel(message.staffTitle) else message.nickname
            Text(
                header,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.accent,
            )
            // An empty message body falls back to a type label: the voice label when the message
            // carries voice, otherwise the image label. A message with text always shows the text,
            // cut to one line.
            val preview = message.message.msg.ifEmpty {
                if (message.voice != null) {
                    stringResource(R.string.chat_voice_label)
                } else {
                    stringResource(R.string.chat_input_image_label)
                }
            }
            Text(
                preview,
                fontSize = 13.sp,
                color = palette.textSecondary,
                maxLines = 1,
            )
        }

        // The 28dp cancel target only reports the tap. Clearing the reply is done by the caller
        // through setReplyTo(null).
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(palette.fillNeutral, CircleShape)
                .clickable { onCancel() }
                .semantics { contentDescription = cancelLabel },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "✕",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.textMuted,
            )
        }
    }
}

// MARK: - Preview Row

@Composable
private fun PreviewRow(
    images: List<PickedImage>,
    onRemove: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each thumbnail gets a callback bound to its own image id, so the parent removes images
        // by id rather than by list position.
        for (img in images) {
            PendingImagePreview(
                image = img,
                onRemove = { onRemove(img.id) },
            )
        }
    }
}

/**
 * Single pending-image preview — 56dp thumbnail с ✕ overlay'ем.
 *
 * Swipe-to-remove: drag в любом направлении > 32dp → remove; alpha падает
 * по мере drag'а. Drag меньше threshold'а возвращается назад (snap-back).
 */
@Composable
private fun PendingImagePreview(
    image: PickedImage,
    onRemove: () -> Unit,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    val removeLabel = stringResource(R.string.chat_a11y_remove_image)

    // accumulated offset для swipe-to-remove (drag в любом направлении); keyed on the image, so
    // the image that takes a removed one's slot starts at rest.
    val dragOffset = remember(image.id) { mutableStateOf(Offset.Zero) }
    // Both distances are converted to pixels once per composition. The drag offset is stored in
    // pixels, so threshold comparisons and alpha use the same unit.
    val thresholdPx = with(density) { 32.dp.toPx() }
    val maxDistance = with(density) { 120.dp.toPx() }

    // The fade uses the larger axis of the drag, capped so the tile never drops below 0.2 alpha. A
    // 60dp drag gives 1 − 0.5 = 0.5; a drag of 96dp or more gives 1 − 0.8 = 0.2.
    val alphaValue = (1f - (max(abs(dragOffset.value.x), abs(dragOffset.value.y)) / maxDistance).coerceAtMost(0.8f))

    // The JPEG bytes are decoded once per image id, not on every drag frame. If decoding fails,
    // the result is null and only the skeleton background is drawn.
    val bitmap = remember(image.id) {
        BitmapFactory.decodeByteArray(image.jpegData, 0, image.jpegData.size)
            ?.asImageBitmap()
    }

    val cornerShape = RoundedCornerShape(Radius.sm)

    // offset comes first in the modifier chain, so the alpha, clip, background and image all move
    // together with the finger.
    Box(
        modifier = Modifier
            .offset { IntOffset(dragOffset.value.x.roundToInt(), dragOffset.value.y.roundToInt()) }
            .alpha(alphaValue)
            .size(56.dp)
            .clip(cornerShape)
            .background(palette.bgSkeleton)
            .pointerInput(image.id) {
                // The detector is keyed on the image id, so it restarts with fresh callbacks when
                // a different image takes this slot.
                detectDragGestures(
                    onDragEnd = {
                        val distance = max(abs(dragOffset.value.x), abs(dragOffset.value.y))
                        if (distance > thresholdPx) {
                            // A drag past the threshold leaves the offset where it is. The tile is
                            // removed from the list by id, and any image that moves into this slot
                            // gets fresh state.
                            onRemove()
                        } else {
                            // snap back to origin
                            val startPos = dragOffset.value
                            scope.launch {
                                // The snapshot of the release position and the shared offset state
                                // are handed to PreviewSettleAnimation, which runs in this
                                // thumbnail's composition scope.
                                PreviewSettleAnimation(startPos, dragOffset).run()
                            }
                        }
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffset.value = dragOffset.value + dragAmount
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // When decoding failed, no Image is drawn, but the tile still shows its background and a
        // working remove button.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                contentScale = ContentScale.Crop,
            )
        }

        // ✕ positioned top-end
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 5.dp, y = (-5).dp)
                .size(18.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape)
                .clickable { onRemove() }
                .semantics { contentDescription = removeLabel },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "✕",
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
        }
    }
}

// MARK: - Attach Button

@Composable
private fun AttachButton(
    hazeState: HazeState?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val label = stringResource(R.string.chat_a11y_attach)
    // When disabled, the button is faded to 0.6 alpha, and clickable(enabled = false) also drops
    // the tap.
    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .glassSurface(
                hazeState = hazeState,
                shape = CircleShape,
                borderColor = palette.strokeOverlay,
            )
            .clickable(enabled = enabled) { onClick() }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        DSIconView(
            DSIcon.Plus,
            size = 20.dp,
            tint = palette.accent,
        )
    }
}

// MARK: - Message Field

@Composable
private fun MessageField(
    text: String,
    hazeState: HazeState?,
    focusRequester: FocusRequester,
    onTextChange: (String) -> Unit,
    onReceiveImages: (List<Uri>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(22.dp)
    // The listener is rebuilt only when the onReceiveImages reference changes, so the
    // contentReceiver modifier keeps the same listener across recompositions otherwise.
    val receiveListener = remember(onReceiveImages) {
        object : ReceiveContentListener {
            override fun onReceive(transferableContent: TransferableContent): TransferableContent? {
                // Content with no image type is returned untouched, so plain pasted text falls
                // through to the field's default handling.
                if (!transferableContent.hasMediaType(MediaType.Image)) {
                    return transferableContent
                }
                val uris = mutableListOf<Uri>()
                // consume removes every item that has a URI and collects that URI. Items without a
                // URI stay in the returned remainder.
                val rejected = transferableContent.consume { item ->
                    item.uri?.let { uris.add(it); true } ?: false
                }
                if (uris.isNotEmpty()) {
                    onReceiveImages(uris)
                }
                // The remainder (null when every item was consumed) goes back to the system, so
                // items without a URI can still be inserted by the field.
                return rejected
            }
        }
    }

    // Only the state-based field hands pasted and keyboard images to contentReceiver; its state
    // follows [text] both ways.
    val state = rememberTextFieldState(text)
    // Both values are read by the long-running collector below, which would otherwise keep the
    // text and callback from its first composition.
    val currentText by rememberUpdatedState(text)
    val currentOnTextChange by rememberUpdatedState(onTextChange)
    // Outside changes, such as clearing after send or a restored draft, are pushed into the field
    // with the cursor at the end. The equality guard stops the cursor from jumping on each
    // keystroke echo.
    LaunchedEffect(text) { if (state.text.toString() != text) state.setTextAndPlaceCursorAtEnd(text) }
    // Only edits that differ from the current parent text are reported. After send sets text to
    // "", the state emits "", which matches currentText, so typingChanged is not called for the
    // programmatic clear.
    LaunchedEffect(state) { snapshotFlow { state.text.toString() }.collect { if (it != currentText) currentOnTextChange(it) } }

    // The field itself has no height limits. The decorator's 44–120dp heightIn lets it grow with
    // its lines, up to 120dp.
    BasicTextField(
        state = state,
        modifier = modifier
            .focusRequester(focusRequester)
            .contentReceiver(receiveListener),
        textStyle = DSFont.input.copy(color = palette.textPrimary),
        cursorBrush = SolidColor(palette.accent),
        decorator = { innerTextField ->
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp, max = 120.dp)
                    .glassSurface(
                        hazeState = hazeState,
                        shape = shape,
                        borderColor = palette.strokeHairline,
                    )
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is checked against the parent's text rather than the field
                // state, so it disappears once the parent has received the first edit.
                if (text.isEmpty()) {
                    Text(
                        stringResource(R.string.chat_input_placeholder),
                        color = palette.textMuted,
                        style = DSFont.input,
                    )
                }
                innerTextField()
            }
        },
    )
}

// MARK: - Send Button

@Composable
private fun SendButton(
    hazeState: HazeState?,
    hasContent: Boolean,
    enabled: Boolean,
    cooldownSeconds: Int,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val label = stringResource(R.string.chat_a11y_send)
    // With no content, a null tint is passed, and the glass surface is drawn with its own default
    // in place of the accent fill.
    val tint = if (hasContent) palette.accent else null
    // во время cooldown — серая кнопка с оставшимися секундами
    val displayCooldown = cooldownSeconds > 0

    Box(
        modifier = Modifier
            .size(44.dp)
            .glassSurface(
                hazeState = hazeState,
                shape = CircleShape,
                tintColor = tint,
                borderColor = palette.strokeOverlay,
            )
            .clickable(enabled = enabled) { onClick() }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // While cooldown is above zero, the remaining seconds replace the arrow. For example,
        // cooldownSeconds 7 shows "7" in muted colour; the button is not clickable, because the
        // parent's sendEnabled is false.
        if (displayCooldown) {
            Text(
                text = cooldownSeconds.toString(),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.textMuted,
            )
        } else {
            // The arrow is white only over the accent tint. Without content it uses the muted
            // colour, matching the untinted surface.
            DSIconView(
                DSIcon.ArrowUp,
                size = 18.dp,
                tint = if (hasContent) Color.White else palette.textMuted,
            )
        }
    }
}
