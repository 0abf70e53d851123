/*
 * Builds the new-ticket form as a Compose screen. It loads purchase options from the store, lets
 * the user pick a product or the other-problem choice, and collects a subject (other-problem only)
 * and a description. It validates the input and submits through store.createTicket, then hands the
 * new ID to onCreated. Request errors land in the error state, which drives an animated banner; a
 * server-code match can also switch the choice to other-problem. StaggerItem fades the four slots
 * in one after another once appeared turns true.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.PrimaryButton
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.PurchaseChoice
import io.evvitra.support.core.models.PurchaseOptions
import io.evvitra.support.core.models.PurchaseSearch
import io.evvitra.support.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Formular fuer ein neues Ticket: Produktauswahl, optionaler Betreff
 * und Beschreibung.
 */
@Composable
fun CreateTicketScreen(store: TicketsStore, onCreated: (String) -> Unit) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Form text and the error survive configuration changes through rememberSaveable, while
    // isLoading falls back to false because it uses plain remember.
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    // Echtes Produkt waehlen oder "Anderes Problem".
    // `null` = noch keiner gewaehlt.
    var purchaseOptions by remember { mutableStateOf<PurchaseOptions?>(null) }
    // The chosen key is saved, but the options are not, so after recreation the key is restored
    // while the options are loaded again by the effect below.
    var choiceKey by rememberSaveable { mutableStateOf<String?>(null) }

    // Optionen beim Oeffnen laden; ohne Kaeufe direkt "Anderes
    // Problem" waehlen, sofern noch nichts gewaehlt ist.
    LaunchedEffect(Unit) {
        val options = store.purchaseOptions()
        purchaseOptions = options
        // The check for an existing choice keeps a restored or user-made selection from being
        // overwritten by the automatic other-problem choice.
        if (options.purchases.isEmpty() && choiceKey == null) {
            choiceKey = "__other__"
        }
    }
    // The choice is recomputed on every recomposition from the saved key plus the loaded options,
    // so changing choiceKey is the only way to change the selection.
    val choice = PurchaseChoice.fromKey(choiceKey, purchaseOptions)

    // The strings are read here during composition because stringResource is composable and cannot
    // be called from submit(), which runs from a click handler.
    val subjectPlaceholder = stringResource(R.string.tickets_create_subject_placeholder)
    val messagePlaceholder = stringResource(R.string.tickets_create_message_placeholder)
    val validationRequired = stringResource(R.string.tickets_create_validation_required)
    val purchaseRequired = stringResource(R.string.tickets_create_purchase_required)
    val haptics = LocalHapticFeedback.current
    val focusManager = LocalFocusManager.current
    // Fokuswechsel Betreff -> Beschreibung per IME "Naechstes Feld".
    val messageFocus = remember { FocusRequester() }
    var appeared by remember { mutableStateOf(false) }

    // Startet das gestaffelte Einblenden der Abschnitte.
    LaunchedEffect(Unit) { appeared = true }

    // Taktiles Feedback beim Fokuswechsel zwischen Betreff und
    // Beschreibung.
    var focusedField by remember { mutableStateOf<Int?>(null) }
    // The effect restarts whenever focusedField changes, and the null check skips feedback when
    // focus simply leaves a field.
    LaunchedEffect(focusedField) {
        if (focusedField != null) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }

    // Haptisches Feedback beim Einblenden eines Fehlers.
    LaunchedEffect(error != null) {
        // The key is error != null rather than the message itself, so replacing one message with
        // another does not buzz again; only a change from no error to an error does.
        if (error != null) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // Checks run in a fixed order, and the first failure wins. Example: other-problem with an
    // empty subject and an empty description reports validationRequired from the subject check and
    // never reaches the description check.
    fun submit() {
        // Ignores repeated taps while a request is running; the button is also disabled then, so
        // this guards calls that come in before that recomposition.
        if (isLoading) return
        val issue = subject.trim()
        val firstMessage = message.trim()
        val resolvedChoice = choice
        if (resolvedChoice == null) {
            // Ohne gewaehltes Produkt zuerst auf die Auswahl hinweisen.
            error = purchaseRequired
            return
        }
        if (resolvedChoice == PurchaseChoice.Other && issue.isEmpty()) {
            error = validationRequired
            return
        }
        if (firstMessage.isEmpty()) {
            error = validationRequired
            return
        }
        // The old error is cleared and loading is set before the coroutine starts, so the banner
        // hides and the button shows its loading text at once.
        error = null
        isLoading = true

        scope.launch {
            try {
                // This suspends until the store returns the new ticket ID; onCreated runs only on
                // success.
                val ticketId = store.createTicket(resolvedChoice, issue, firstMessage)
                onCreated(ticketId)
            } catch (e: CancellationException) {
                // Rethrowing lets the cancellation of rememberCoroutineScope, which happens when
                // the screen leaves composition, end the coroutine instead of showing up as an
                // error.
                throw e
            } catch (e: ApiException) {
                error = e.message
                // Bei bestimmten Server-Fehlercodes zum gewaehlten
                // Produkt auf "Anderes Problem" umstellen und den
                // Produktnamen als Betreff vorbelegen.
                if (resolvedChoice is PurchaseChoice.Purchase &&
                    PurchaseSearch.ERROR_CODES.contains(e.serverCode)
                ) {
                    // Switching the key to other-problem also reveals the subject field. The
                    // product name is filled in only when the user had typed no subject, so typed
                    // text is never replaced.
                    choiceKey = "__other__"
                    if (issue.isEmpty()) subject = resolvedChoice.option.productName
                }
            } catch (e: Exception) {
                // Falls back to toString() when the exception has no message, so the banner still
                // gets text.
                error = e.message ?: e.toString()
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays
                // disabled.
                isLoading = false
            }
        }
    }

    // Merkt sich die letzte Fehlermeldung, damit das waehrend des
    // Ausblendens sichtbare Banner den Text nicht verliert.
    var lastErrorMessage by remember { mutableStateOf("") }
    // Only non-null errors are copied, so when error returns to null the old text stays in the
    // banner while it animates out.
    LaunchedEffect(error) {
        error?.let { lastErrorMessage = it }
    }
    // The lambda returns the negative full height, so the banner slides in from above its own
    // position and leaves the same way.
    val errorBannerEnter = slideInVertically() { -it } + fadeIn()
    val errorBannerExit = slideOutVertically() { -it } + fadeOut()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bgBase)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        // Slot 0 und Fehlerbanner
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Slot 0 holds the hero; the later slots start after 80, 160 and 240 ms.
            StaggerItem(index = 0, appeared = appeared, modifier = Modifier.fillMaxWidth(), content = createTicketHeroLambda)
            // The banner sits in the same column as the hero, and its spacer sits inside the
            // animated block, so the gap below the hero collapses when no error is shown.
            AnimatedVisibility(
                visible = error != null,
                enter = errorBannerEnter,
                exit = errorBannerExit,
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Spacer(Modifier.height(Spacing.xl))
                    CreateTicketErrorBanner(lastErrorMessage)
                }
            }
        }
        // Slot 1: Produktauswahl + optionales Betreff-Feld als ein
        // gemeinsamer Block.
        StaggerItem(index = 1, appeared = appeared, modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.xl), horizontalAlignment = Alignment.Start) {
                // Picking an option clears any current error, so the banner hides as soon as the
                // user reacts to it.
                PurchasePickerCard(
                    options = purchaseOptions,
                    choice = choice,
                    onChange = {
                        choiceKey = it.key
                        error = null
                    },
                    enabled = !isLoading,
                )

                // Betreff nur bei "Anderes Problem".
                AnimatedVisibility(visible = choice == PurchaseChoice.Other) {
                    // The subject field is only composed for other-problem; its Next action moves
                    // focus to the description through the shared messageFocus requester.
                    TicketFieldCard(
                        icon = DSIcon.Tag,
                        label = stringResource(R.string.tickets_create_subject_label),
                        value = subject,
                        onValueChange = { subject = it },
                        placeholder = subjectPlaceholder,
                        minHeight = 52.dp,
                        singleLine = true,
                        imeAction = ImeAction.Next,
                        onNext = { messageFocus.requestFocus() },
                        onFocusChanged = { isFocused ->
                            if (isFocused) {
                                focusedField = 0
                            } else if (focusedField == 0) {
                                // The field clears focusedField only if it still holds its own
                                // index, so a loss of focus reported after the description gained
                                // focus does not wipe out the value 1.
                                focusedField = null
                            }
                        },
                    )
                }
            }
        }

        // Slot 2: Beschreibung
        StaggerItem(index = 2, appeared = appeared, modifier = Modifier.fillMaxWidth()) {
            // messageFocus is attached here, which is what the subject field's onNext targets.
            TicketFieldCard(
                icon = DSIcon.Message,
                label = stringResource(R.string.tickets_create_message_label),
                value = message,
                onValueChange = { message = it },
                placeholder = messagePlaceholder,
                minHeight = 120.dp,
                singleLine = false,
                focusRequester = messageFocus,
                onFocusChanged = { isFocused ->
                    if (isFocused) {
                        focusedField = 1
                    } else if (focusedField == 1) {
                        focusedField = null
                    }
                },
            )
        }

        // Slot 3: Senden
        StaggerItem(index = 3, appeared = appeared, modifier = Modifier.fillMaxWidth()) {
            Box(contentAlignment = Alignment.CenterStart) {
                // Clearing focus first closes the keyboard and, through the focus callbacks,
                // resets focusedField before submit runs.
                PrimaryButton(
                    text = stringResource(
                        if (isLoading) R.string.tickets_create_submit_loading
                        else R.string.tickets_create_submit_idle
                    ),
                    minHeight = 52.dp,
                    enabled = !isLoading,
                    onClick = {
                        focusManager.clearFocus()
                        submit()
                    },
                )
                // The Box stacks this icon on top of the button, aligned to its start edge and
                // inset by Spacing.lg.
                DSIconView(
                    icon = DSIcon.Send,
                    size = 18.dp,
                    tint = Color(0xFFE8E9E9),
                    modifier = Modifier.padding(start = Spacing.lg),
                )
            }
        }
    }
}

// Blendet den Inhalt je nach Index verzoegert ein und schiebt ihn dabei
// von unten nach oben.
@Composable
private fun StaggerItem(
    index: Int,
    appeared: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The delay grows by 80 ms per index and each animation lasts 450 ms. Example: index 3 starts
    // at 240 ms and finishes at 690 ms. Since appeared only goes from false to true, each slot
    // animates in once.
    val progress by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(durationMillis = 450, delayMillis = index * 80, easing = FastOutSlowInEasing),
        label = "stagger-$index",
    )
    // graphicsLayer works in pixels, so the 16 dp offset is converted with the current density.
    val offsetPx = with(LocalDensity.current) { 16.dp.toPx() }
    Box(
        modifier = modifier.graphicsLayer {
            alpha = progress
            // At progress 0 the content is invisible and 16 dp lower; at 0.5 it is half
            // transparent and 8 dp lower; at 1 it sits in place. Layout is unaffected because only
            // the drawing layer moves.
            translationY = (1f - progress) * offsetPx
        },
    ) {
        content()
    }
}
