/*
 * Renders the email step of sign-in as a Compose screen driven by the view model's state flow,
 * which Hilt supplies by default. The model is told the screen was entered before state is read.
 * Each recomposition draws from one state snapshot, and every user action (text edits, EULA
 * toggles and both submit paths) goes back to the model as a method reference.
 */
package io.evvitra.support.feature.auth.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.l10n.R
import io.evvitra.support.feature.auth.authMessageText
import io.evvitra.support.feature.auth.components.AuthErrorBox
import io.evvitra.support.feature.auth.components.AuthHeader
import io.evvitra.support.feature.auth.components.AuthScreenLayout
import io.evvitra.support.feature.auth.components.AuthSubmitButton
import io.evvitra.support.feature.auth.components.AuthTextField
import io.evvitra.support.feature.auth.components.EulaCheckbox

/**
 * Экран ввода E-mail.
 *
 * Композиция:
 *  - **AuthScreenLayout** — общий layout экрана.
 *  - **AuthHeader**       — бренд + title.
 *  - **AuthErrorBox**     — ошибка формы (если есть).
 *  - **AuthTextField**    — поле E-mail.
 *  - **EulaCheckbox**     — согласие с EULA.
 *  - **AuthSubmitButton** — disabled при !eulaAccepted.
 */
@Composable
fun EmailScreen(model: EmailViewModel = hiltViewModel()) {
    // onScreenEnter вызывается один раз на каждый заход на экран;
    // смена конфигурации его не повторяет
    rememberSaveable(model) { model.onScreenEnter(); true }
    // Delegating with by means each read below gets the latest emitted state. Collection pauses
    // while the lifecycle is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()

    AuthScreenLayout {
        AuthHeader(
            title = "Acme Helpdesk",
            subtitle = stringResource(R.string.auth_email_title),
        )

        // The error box exists only while formError is non-null, and authMessageText turns that
        // error into display text.
        state.formError?.let { error ->
            AuthErrorBox(message = authMessageText(error))
        }

        // fieldError holds a string resource id that is resolved here, and null means no field
        // error. The keyboard turns off capitalization and autocorrect so the typed address is not
        // altered. The Go key calls the same submit as the button.
        AuthTextField(
            value = state.email,
            onValueChange = model::onEmailChange,
            placeholder = stringResource(R.string.auth_email_placeholder),
            error = state.fieldError?.let { stringResource(it) },
            shakeTrigger = state.shakeTrigger,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Go,
            ),
            onSubmit = model::submit,
        )

        // The error highlight comes from eulaErrorShown and is separate from the checked value.
        EulaCheckbox(
            checked = state.eulaAccepted,
            onCheckedChange = model::onEulaToggle,
            error = state.eulaErrorShown,
        )

        // Only the button is gated on eulaAccepted. The keyboard Go action still reaches submit
        // while the EULA is unchecked.
        AuthSubmitButton(
            title = stringResource(R.string.auth_email_submit_idle),
            loadingText = stringResource(R.string.auth_email_submit_loading),
            isLoading = state.isLoading,
            onClick = model::submit,
            isDisabled = !state.eulaAccepted,
        )
    }
}
