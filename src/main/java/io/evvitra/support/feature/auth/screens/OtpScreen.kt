/*
 * Renders the one-time-code entry screen, reading the form state and the pending email from
 * OtpViewModel and sending each user action back to it. The state flow drives the error box, code
 * field, resend control and submit button, so the screen itself only adds the once-per-arrival
 * enter call and the six-character check on submit.
 */
package io.evvitra.support.feature.auth.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.feature.auth.authMessageText
import io.evvitra.support.feature.auth.components.AuthErrorBox
import io.evvitra.support.feature.auth.components.AuthHeader
import io.evvitra.support.feature.auth.components.AuthScreenLayout
import io.evvitra.support.feature.auth.components.AuthSubmitButton
import io.evvitra.support.feature.auth.components.OtpCodeInput
import io.evvitra.support.feature.auth.components.ResendButton

/**
 * The view model comes from Hilt by default, and a caller may pass its own instead.
 */
@Composable
fun OtpScreen(model: OtpViewModel = hiltViewModel()) {
    val palette = LocalPalette.current

    // Runs once per arrival, during composition; a configuration change keeps the state
    rememberSaveable(model) { model.onScreenEnter(); true }

    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value on
    // return.
    val state by model.state.collectAsStateWithLifecycle()
    // A null email becomes an empty string in the subtitle rather than the text "null".
    val email by model.pendingEmail.collectAsStateWithLifecycle()

    AuthScreenLayout {
        AuthHeader(
            title = stringResource(R.string.auth_otp_title),
            subtitle = stringResource(R.string.auth_otp_subtitle, email.orEmpty()),
        )

        // The same non-null formError both shows this box and marks the code input as in error
        // below.
        state.formError?.let { code ->
            AuthErrorBox(message = authMessageText(code))
        }

        // onComplete submits without a button press, and disabling while loading blocks edits
        // during a request.
        OtpCodeInput(
            code = state.code,
            onCodeChange = model::onCodeChange,
            modifier = Modifier.padding(vertical = Spacing.md),
            isError = state.formError != null,
            isDisabled = state.isLoading,
            autoFocus = true,
            shakeTrigger = state.shakeTrigger,
            onComplete = model::submit,
        )

        ResendButton(
            deadlineMillis = state.resendDeadlineMillis,
            isResending = state.isResending,
            onClick = model::resend,
        )

        // Enabled only at exactly six characters, so a five-digit entry keeps it off.
        AuthSubmitButton(
            title = stringResource(R.string.auth_otp_submit_idle),
            loadingText = stringResource(R.string.auth_otp_submit_loading),
            isLoading = state.isLoading,
            isDisabled = state.code.length != 6,
            onClick = { model.submit(state.code) },
        )

        // Because clickable comes before padding, the vertical padding is part of the tappable
        // area.
        Text(
            text = stringResource(R.string.auth_otp_change_email),
            color = palette.textSecondary,
            style = DSFont.body,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable { model.changeEmail() }
                .padding(vertical = Spacing.sm),
        )
    }
}
