/*
 * Shows the PIN setup and PIN reset screens through one shared two-phase flow: enter a PIN, then
 * confirm it. Each public screen gets its own PinBindViewModel under a distinct hiltViewModel key
 * and passes only its string resources to PinBindFlow. The flow reads model.state for the phase,
 * code, error, loading flag and shake trigger. Edits go back through onCodeChange, and both input
 * completion and a button tap go through handleComplete.
 */
package io.evvitra.support.feature.auth.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.feature.auth.authMessageText
import io.evvitra.support.feature.auth.components.AuthErrorBox
import io.evvitra.support.feature.auth.components.AuthHeader
import io.evvitra.support.feature.auth.components.AuthScreenLayout
import io.evvitra.support.feature.auth.components.AuthSubmitButton
import io.evvitra.support.feature.auth.components.PinCodeInput

/** PIN setup screen. */
@Composable
public fun PinSetupScreen(model: PinBindViewModel = hiltViewModel(key = "pin-setup")) {
    // Setup passes its own new and confirm titles, plus the save texts for the confirm-phase
    // button.
    PinBindFlow(
        model = model,
        firstTitle = R.string.auth_pin_setup_title_new,
        confirmTitle = R.string.auth_pin_setup_title_confirm,
        confirmIdle = R.string.auth_pin_setup_submit_idle_confirm,
        confirmLoading = R.string.auth_pin_setup_submit_loading_save,
    )
}

/** PIN reset screen. Own ViewModel under the `pin-reset` key but shared logic with [PinSetupScreen]. */
@Composable
public fun PinResetScreen(model: PinBindViewModel = hiltViewModel(key = "pin-reset")) {
    // Reset has its own titles but takes its button texts from the auth_pin_setup update entries.
    PinBindFlow(
        model = model,
        firstTitle = R.string.auth_pin_reset_title_new,
        confirmTitle = R.string.auth_pin_reset_title_confirm,
        confirmIdle = R.string.auth_pin_setup_submit_idle_update,
        confirmLoading = R.string.auth_pin_setup_submit_loading_update,
    )
}

/** Общий двухфазный flow PIN-экранов: меняются только тексты/название CTA-фаз. */
@Composable
private fun PinBindFlow(
    model: PinBindViewModel,
    @StringRes firstTitle: Int,
    @StringRes confirmTitle: Int,
    @StringRes confirmIdle: Int,
    @StringRes confirmLoading: Int,
) {
    // Notify the ViewModel once when the screen is entered; a configuration change keeps the phase.
    rememberSaveable(model) { model.onScreenEnter(); true }
    val state by model.state.collectAsStateWithLifecycle()
    // Any phase other than First shows the confirm title and placeholder.
    val isFirst = state.phase == PinBindViewModel.Phase.First

    AuthScreenLayout {
        AuthHeader(
            title = stringResource(if (isFirst) firstTitle else confirmTitle),
            subtitle =
                stringResource(
                    if (isFirst) {
                        R.string.auth_pin_setup_placeholder_new
                    } else {
                        R.string.auth_pin_setup_placeholder_confirm
                    },
                ),
        )
        // A non-null error also sets isError on the input below, so the box and the field's error
        // look appear together.
        state.error?.let { AuthErrorBox(authMessageText(it)) }
        // While loading, the input is disabled; shakeTrigger comes straight from state, so the
        // ViewModel decides when the field shakes.
        PinCodeInput(
            code = state.code,
            onCodeChange = model::onCodeChange,
            modifier = Modifier.padding(vertical = Spacing.md),
            isError = state.error != null,
            isDisabled = state.isLoading,
            autoFocus = true,
            shakeTrigger = state.shakeTrigger,
            onComplete = model::handleComplete,
        )
        // In the First phase, both screens show the same setup "new" button title. loadingText is
        // confirmLoading in either phase. A tap sends the current code to the same handleComplete
        // that onComplete uses.
        AuthSubmitButton(
            title = stringResource(if (isFirst) R.string.auth_pin_setup_submit_idle_new else confirmIdle),
            loadingText = stringResource(confirmLoading),
            isLoading = state.isLoading,
            // The button is enabled only with a full PIN (6 digits).
            isDisabled = state.code.length != 6,
            onClick = { model.handleComplete(state.code) },
        )
    }
}
