package io.evvitra.support.feature.auth.screens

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

/**
 * Экран подтверждения PIN-кода существующего аккаунта. Ввод 6 цифр через
 * [PinCodeInput]; завершение ввода и кнопка вызывают [PinVerifyViewModel.submit].
 * Состояние вынесено в [PinVerifyViewModel].
 */
@Composable
fun PinVerifyScreen(model: PinVerifyViewModel = hiltViewModel()) {
    // Keyed on model, so the reset runs once per model while the screen stays in composition.
    // Recompositions and configuration changes keep the typed digits. Coming back into composition
    // resets again.
    rememberSaveable(model) { model.onScreenEnter(); true }
    val state by model.state.collectAsStateWithLifecycle()

    AuthScreenLayout {
        AuthHeader(
            title = stringResource(R.string.auth_pin_verify_title),
            subtitle = stringResource(R.string.auth_pin_verify_placeholder),
        )

        // The box shows only while error is set. Any code change clears it through onCodeChange.
        state.error?.let { AuthErrorBox(message = authMessageText(it)) }

        // isError reads the same error as the box, so both clear together. Typing the sixth digit
        // submits through onComplete without pressing the button.
        PinCodeInput(
            code = state.code,
            onCodeChange = model::onCodeChange,
            modifier = Modifier.padding(vertical = Spacing.md),
            isError = state.error != null,
            isDisabled = state.isLoading,
            autoFocus = true,
            shakeTrigger = state.shakeTrigger,
            onComplete = model::submit,
        )

        AuthSubmitButton(
            title = stringResource(R.string.auth_pin_verify_submit_idle),
            loadingText = stringResource(R.string.auth_pin_verify_submit_loading),
            isLoading = state.isLoading,
            isDisabled = state.code.length != 6,
            onClick = { model.submit(state.code) },
        )
    }
}
