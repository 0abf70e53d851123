/*
 * Renders the two-step account deletion flow, reading step, code, loading and error state from
 * DeleteAccountViewModel as lifecycle-aware flows and sending user actions back to it. In the
 * Intro step, tapping the send button only raises a local confirmation dialog, and only that
 * dialog's confirm button calls sendCode. The Otp step shows the entered code, confirms through
 * the view model, and offers resend and cancel. Both steps read the same loading flag and error
 * message, so a pending or failed request in either step shows the same way: a spinner in the
 * primary button and a centered ErrorText. Cancel in either step and the top bar's back action
 * both call onBack.
 */
package io.evvitra.support.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.GlassHeroIcon
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R

@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    viewModel: DeleteAccountViewModel = hiltViewModel(),
) {
    val palette = LocalPalette.current
    // The screen never sets step itself, so moving from Intro to Otp depends entirely on the view
    // model updating this flow after a send.
    val step by viewModel.step.collectAsStateWithLifecycle()
    val code by viewModel.code.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    // The dialog flag is held with remember here rather than in the view model, so it is UI-only
    // state that survives recomposition but starts false again whenever DeleteAccountScreen
    // re-enters composition.
    var showConfirm by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(palette.bgBase),
    ) {
        SettingsSubBar(stringResource(R.string.delete_account_title), onBack)
        // imePadding sits inside the scrolling column, so when the keyboard opens for the code
        // input the content is inset by the keyboard height and can still be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            when (step) {
                // onSendTap only opens the confirmation dialog; no request is made from the Intro
                // step until the user confirms there.
                DeleteAccountViewModel.Step.Intro -> IntroStep(
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    onSendTap = { showConfirm = true },
                    onCancel = onBack,
                )

                // onResend is wrapped in a lambda because OtpStep takes a suspend () -> Unit,
                // which lets the lambda call the suspending sendCodeAndWait directly.
                DeleteAccountViewModel.Step.Otp -> OtpStep(
                    email = viewModel.accountEmail,
                    code = code,
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    onCodeChange = viewModel::onCodeChange,
                    onConfirm = viewModel::confirm,
                    onResend = { viewModel.sendCodeAndWait(true) },
                    onCancel = onBack,
                )
            }
        }
    }

    // The dialog is emitted after the Column, so it overlays the screen; a tap outside, the back
    // gesture and the Cancel button all just clear showConfirm without touching the view model.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        viewModel.sendCode()
                    },
                ) {
                    Text(stringResource(R.string.delete_account_confirm_continue), color = palette.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text(stringResource(R.string.delete_account_actions_cancel), color = palette.textPrimary)
                }
            },
            title = {
                Text(
                    stringResource(R.string.delete_account_confirm_title),
                    color = palette.textPrimary,
                    style = DSFont.heading,
                )
            },
            text = {
                Text(
                    stringResource(R.string.delete_account_confirm_description),
                    color = palette.textSecondary,
                    style = DSFont.body,
                )
            },
            containerColor = palette.bgElevated,
        )
    }
}

@Composable
private fun IntroStep(
    isLoading: Boolean,
    errorMessage: String?,
    onSendTap: () -> Unit,
    onCancel: () -> Unit,
) {
    val palette = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.lg)) {
        DeleteHero()
        WarningCard()
        EmailNoticeCard()
        ErrorText(errorMessage)
        // Modifier order matters: alpha comes first so the dimming also covers the background
        // drawn later in the chain, and pressableOpacity is disabled while loading so repeated
        // taps cannot open the dialog again mid-request.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (isLoading) 0.5f else 1f)
                .pressableOpacity(enabled = !isLoading, onClick = onSendTap)
                .background(palette.accent, RoundedCornerShape(Radius.lg))
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the icon and label while loading; heightIn(min = 52.dp) keeps
            // the button from shrinking when the shorter spinner is swapped in.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = palette.textPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DSIconView(DSIcon.Send, 16.dp, palette.textPrimary)
                    Text(
                        stringResource(R.string.delete_account_actions_send_code),
                        color = palette.textPrimary,
                        style = DSFont.button,
                    )
                }
            }
        }
        CancelButton(onCancel)
    }
}

@Composable
private fun DeleteHero() {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.xs),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlassHeroIcon(
            icon = DSIcon.Trash,
            tint = palette.error,
            circleSize = 92.dp,
            iconSize = 34.dp,
            glowSize = 128.dp,
        )
        Text(
            stringResource(R.string.delete_account_title),
            color = palette.textPrimary,
            style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
private fun EmailNoticeCard() {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.bgElevated, RoundedCornerShape(Radius.lg))
            .border(1.dp, palette.stroke, RoundedCornerShape(Radius.lg))
            .padding(Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(palette.accentAlpha15, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(DSIcon.Mail, 14.dp, palette.accent)
        }
        // weight(1f) gives the text the width left after the fixed 30.dp icon tile, so long
        // notices wrap instead of pushing the tile out of the row.
        Text(
            stringResource(R.string.delete_account_warning_email_notice),
            color = palette.textMuted,
            style = DSFont.body,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun WarningCard() {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.errorAlpha08, RoundedCornerShape(Radius.xl))
            .border(1.dp, palette.errorAlpha20, RoundedCornerShape(Radius.xl))
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DSIconView(DSIcon.AlertTriangle, 15.dp, palette.errorText)
            Text(
                stringResource(R.string.delete_account_warning_title),
                color = palette.errorText,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
        }
        Text(
            stringResource(R.string.delete_account_warning_intro),
            color = palette.textPrimary,
            style = DSFont.body,
        )
        // The four items are fixed pairs of an icon and a string resource, item1 through item4,
        // laid out in that order.
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm), modifier = Modifier.padding(top = Spacing.xs)) {
            WarningItem(DSIcon.User, stringResource(R.string.delete_account_warning_item1))
            WarningItem(DSIcon.Message, stringResource(R.string.delete_account_warning_item2))
            WarningItem(DSIcon.Bell, stringResource(R.string.delete_account_warning_item3))
            WarningItem(DSIcon.Key, stringResource(R.string.delete_account_warning_item4))
        }
    }
}

@Composable
private fun WarningItem(icon: DSIcon, text: String) {
    val palette = LocalPalette.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile colours are derived from palette.error with alpha copies of 0.12 and 0.22, not
        // from palette alpha tokens like WarningCard uses.
        Box(
            modifier = Modifier
                .size(26.dp)
                .background(palette.error.copy(alpha = 0.12f), RoundedCornerShape(7.dp))
                .border(1.dp, palette.error.copy(alpha = 0.22f), RoundedCornerShape(7.dp)),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(icon, 12.dp, palette.errorText)
        }
        Text(
            text,
            color = palette.textSecondary,
            style = DSFont.body,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun OtpStep(
    email: String,
    code: String,
    isLoading: Boolean,
    errorMessage: String?,
    onCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onResend: suspend () -> Unit,
    onCancel: () -> Unit,
) {
    val palette = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.lg)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassHeroIcon(
                icon = DSIcon.Shield,
                tint = palette.accent,
                circleSize = 88.dp,
                iconSize = 32.dp,
                glowSize = 120.dp,
            )
            Text(
                stringResource(R.string.delete_account_otp_title),
                color = palette.textPrimary,
                style = DSFont.heading,
            )
            // The prefix is resolved here because stringResource is composable and cannot be
            // called inside the non-composable buildAnnotatedString builder.
            val subtitlePrefix = stringResource(R.string.delete_account_otp_subtitle_prefix)
            // The subtitle is one Text with two spans, so the muted prefix and the emphasised
            // email wrap and centre together as a single paragraph.
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = palette.textMuted)) {
                        append(subtitlePrefix)
                    }
                    withStyle(SpanStyle(color = palette.textPrimary, fontWeight = FontWeight.SemiBold)) {
                        append(email)
                    }
                },
                style = DSFont.body,
                textAlign = TextAlign.Center,
            )
        }
        // hasError follows whether any error message is present, and onComplete calls onConfirm
        // directly, so finishing the code entry submits without a tap on the delete button.
        OtpCodeInput(
            code = code,
            onCodeChange = onCodeChange,
            hasError = errorMessage != null,
            isDisabled = isLoading,
            onComplete = { onConfirm() },
        )
        ErrorText(errorMessage)
        // The button is enabled only for exactly six characters with no request in flight. For
        // example, "12345" gives false (alpha 0.4, press disabled), while "123456" with isLoading
        // false gives true.
        val canConfirm = code.length == 6 && !isLoading
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (canConfirm) 1f else 0.4f)
                .pressableOpacity(enabled = canConfirm, onClick = onConfirm)
                .background(palette.error, RoundedCornerShape(Radius.lg))
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While loading, canConfirm is also false, so the spinner is drawn at 0.4 alpha on a
            // button that ignores presses.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = palette.textPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DSIconView(DSIcon.Trash, 16.dp, palette.textPrimary)
                    Text(
                        stringResource(R.string.delete_account_actions_delete),
                        color = palette.textPrimary,
                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Passes 60 as initialSec together with the suspending resend callback from
            // DeleteAccountScreen.
            ResendButton(initialSec = 60, onResend = onResend)
        }
        CancelButton(onCancel)
    }
}

@Composable
private fun ErrorText(message: String?) {
    // When message is null nothing is emitted, so the parent spacedBy column adds no extra gap for
    // an absent error.
    if (message != null) {
        val palette = LocalPalette.current
        Text(
            message,
            color = palette.error,
            style = DSFont.body,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun CancelButton(onCancel: () -> Unit) {
    val palette = LocalPalette.current
    // The button has no background, so it reads as a text action; heightIn(min = 44.dp) keeps its
    // tap area taller than the text alone.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pressableOpacity(onClick = onCancel)
            .heightIn(min = 44.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(R.string.delete_account_actions_cancel),
            color = palette.textMuted,
            style = DSFont.body,
        )
    }
}
