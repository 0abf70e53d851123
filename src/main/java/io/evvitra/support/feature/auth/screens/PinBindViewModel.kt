/*
 * Drives a two-step PIN setup. The user enters six characters, which must not be in the weak list,
 * and then repeats them. A match hands the PIN to the session, which is told to offer biometrics
 * whenever the device reports any kind. Every error resets to the first step, clears the code and
 * increments shakeTrigger so the UI can react even when the same message repeats. onScreenEnter
 * clears the state left over from an earlier visit.
 */
package io.evvitra.support.feature.auth.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.core.l10n.R
import io.evvitra.support.feature.auth.AuthMessage
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Установка PIN: ввод (phase=First) и повтор (phase=Confirm). */
@HiltViewModel
class PinBindViewModel @Inject constructor(
    private val session: AuthSession,
    private val biometric: BiometricService,
) : ViewModel() {

    enum class Phase { First, Confirm }

    data class UiState(
        val phase: Phase = Phase.First,
        val code: String = "",
        val error: AuthMessage? = null,
        val isLoading: Boolean = false,
        val shakeTrigger: Int = 0,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Kept outside UiState so it is never exposed. It is cleared on a mismatch, on a failed submit
     * and on screen entry.
     */
    private var firstPin = ""

    fun onScreenEnter() {
        firstPin = ""
        _state.value = UiState()
    }

    fun onCodeChange(value: String) {
        _state.update { it.copy(code = value, error = null) }
    }

    fun handleComplete(pin: String) {
        val current = _state.value
        // Input is ignored while a submit is running, and so is any code that is not exactly six
        // characters long.
        if (current.isLoading || pin.length != 6) return

        when (current.phase) {
            Phase.First -> {
                // This is an exact string match, so "123457" passes while "123456" is rejected and
                // the phase stays First.
                if (pin in WEAK_PINS) {
                    _state.update {
                        it.copy(
                            code = "",
                            error = AuthMessage.Res(R.string.auth_pin_setup_too_simple),
                            shakeTrigger = it.shakeTrigger + 1,
                        )
                    }
                } else {
                    firstPin = pin
                    _state.update { it.copy(phase = Phase.Confirm, code = "") }
                }
            }
            Phase.Confirm -> {
                if (pin != firstPin) {
                    _state.update {
                        it.copy(
                            phase = Phase.First,
                            code = "",
                            error = AuthMessage.Res(R.string.auth_pin_setup_mismatch),
                            shakeTrigger = it.shakeTrigger + 1,
                        )
                    }
                    // Clearing the stored PIN forces a full re-entry instead of comparing later
                    // attempts against the old PIN.
                    firstPin = ""
                } else {
                    submit(pin)
                }
            }
        }
    }

    private fun submit(pin: String) {
        // Set before launching, so a second handleComplete call in the gap is rejected by the
        // isLoading check.
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            val offerBiometric = biometric.availableKind() != BiometricService.Kind.NONE
            try {
                session.submitPin(pin, offerBiometric)
            } catch (e: Exception) {
                firstPin = ""
                _state.update {
                    it.copy(
                        phase = Phase.First,
                        code = "",
                        error = AuthMessage.Caught(e),
                        shakeTrigger = it.shakeTrigger + 1,
                    )
                }
            } finally {
                // Runs after both success and failure, so isLoading returns to false once
                // submitPin finishes or throws.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    companion object {
        /** Очевидные/повторяющиеся комбинации, которые не принимаются как PIN. */
        val WEAK_PINS = setOf(
            "111111", "222222", "333333", "444444", "555555", "666666",
            "777777", "888888", "999999", "000000", "123456", "654321",
            "121212", "112233", "101010",
        )
    }
}
