package io.evvitra.support.feature.auth.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.feature.auth.AuthMessage
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * OTP entry screen.
 *
 * [onScreenEnter] resets the form on every arrival.
 *
 * [resend] has a one-minute cooldown tracked as an absolute deadline (`System.currentTimeMillis()`
 * + [RESEND_COOLDOWN_MS]) rather than a decrementing counter.
 */
@HiltViewModel
class OtpViewModel @Inject constructor(
    private val session: AuthSession,
) : ViewModel() {

    /**
     * Each new UiState reads the clock for its default deadline, so constructing one arms a
     * cooldown: created at t, resend opens at t + 60_000.
     */
    data class UiState(
        val code: String = "",
        val formError: AuthMessage? = null,
        val isLoading: Boolean = false,
        val isResending: Boolean = false,
        val shakeTrigger: Int = 0,
        val resendDeadlineMillis: Long = System.currentTimeMillis() + RESEND_COOLDOWN_MS,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** The email the OTP was sent to, for the screen subtitle. */
    val pendingEmail: StateFlow<String?> = session.pendingEmail

    /** Clear any stale code/error from a previous visit, and arm a fresh resend cooldown. */
    fun onScreenEnter() {
        _state.value = UiState()
    }

    fun onCodeChange(value: String) {
        // Any edit clears the previous error.
        _state.update { it.copy(code = value, formError = null) }
    }

    fun submit(codeToSubmit: String) {
        // Ignores taps while a verify is in flight and any code whose length is not exactly 6
        // characters.
        if (_state.value.isLoading || codeToSubmit.length != 6) return
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            try {
                session.verifyOtp(codeToSubmit)
            } catch (e: Exception) {
                // A wrong code must reach the field: clear it, surface the error, and nudge the field
                // with a shake so the correction lands where the user is looking.
                _state.update { it.copy(code = "", formError = AuthMessage.Caught(e), shakeTrigger = it.shakeTrigger + 1) }
            } finally {
                // Runs on success and failure alike. On success the code stays in the field.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    fun resend() {
        if (_state.value.isResending) return
        val email = session.pendingEmail.value
        // With no email to resend to, this returns quietly without setting an error.
        if (email.isNullOrEmpty()) return
        _state.update { it.copy(isResending = true) }
        viewModelScope.launch {
            try {
                session.requestOtp(email)
                // The deadline moves only after the request succeeds, so a failed resend keeps the
                // old deadline.
                _state.update { it.copy(resendDeadlineMillis = System.currentTimeMillis() + RESEND_COOLDOWN_MS) }
            } catch (e: Exception) {
                _state.update { it.copy(formError = AuthMessage.Caught(e)) }
            } finally {
                _state.update { it.copy(isResending = false) }
            }
        }
    }

    /** Tap "use a different email": back to the email entry step. */
    fun changeEmail() {
        session.resetToEmailFlow()
    }

    private companion object {
        const val RESEND_COOLDOWN_MS = 60_000L
    }
}
