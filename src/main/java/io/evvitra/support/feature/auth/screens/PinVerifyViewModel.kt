package io.evvitra.support.feature.auth.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.feature.auth.AuthMessage
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Подтверждение PIN для существующего аккаунта: введённый PIN передаётся в
 * [AuthSession.submitPin] вместе с признаком доступности биометрии.
 */
@HiltViewModel
class PinVerifyViewModel @Inject constructor(
    private val session: AuthSession,
    private val biometric: BiometricService,
) : ViewModel() {

    /**
     * [code] — от 0 до 6 цифр, [error] — нелокализованный [AuthMessage],
     * сбрасывается при изменении кода через [onCodeChange]. [shakeTrigger] —
     * монотонный счётчик, увеличивается при каждом провале [submit], чтобы
     * [PinCodeInput] тряс поле один раз на провал.
     */
    data class UiState(
        val code: String = "",
        val error: AuthMessage? = null,
        val isLoading: Boolean = false,
        val shakeTrigger: Int = 0,
    )
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Сброс состояния при входе на экран. */
    fun onScreenEnter() {
        /**
         * This replaces the whole state, so shakeTrigger also starts again at 0.
         */
        _state.value = UiState()
    }

    /** Новый ввод сбрасывает ошибку. */
    fun onCodeChange(value: String) {
        _state.update { it.copy(code = value, error = null) }
    }

    /** Подтверждение PIN. */
    fun submit(pin: String) {
        // Both onComplete and the button reach here. The isLoading check drops a second call while
        // one is pending. Any pin not exactly 6 characters long is ignored.
        if (_state.value.isLoading || pin.length != 6) return
        // Loading is set before launch, so a repeat call that arrives before the coroutine starts
        // is still rejected.
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            val kind = biometric.availableKind()
            try {
                // Every kind except NONE counts as biometry being available.
                val biometricAvailable = kind != BiometricService.Kind.NONE
                session.submitPin(pin, biometricAvailable)
            } catch (e: Exception) {
                // Провал: очистить ввод, показать ошибку и потрясти поле.
                _state.update {
                    it.copy(
                        code = "",
                        error = AuthMessage.Caught(e),
                        shakeTrigger = it.shakeTrigger + 1,
                    )
                }
            } finally {
                // This runs after both success and failure, so the field and button unlock either
                // way.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }
}
