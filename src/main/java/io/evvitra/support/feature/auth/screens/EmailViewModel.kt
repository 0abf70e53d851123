/*
 * Drives an email sign-in form by keeping one UiState in a StateFlow for the UI to read; each
 * handler replaces it through copy. onScreenEnter resets the form and seeds EULA acceptance from
 * shared preferences. submit validates the trimmed address and the EULA box, then asks AuthSession
 * for a one-time code in viewModelScope. On success it records when the EULA was accepted and
 * shows a toast.
 */
package io.evvitra.support.feature.auth.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.l10n.R
import io.evvitra.support.feature.auth.AuthMessage
import java.time.Instant
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class EmailViewModel @Inject constructor(
    private val session: AuthSession,
    private val toasts: ToastCenter,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * fieldError is a string resource id for the email field, and shakeTrigger is a counter bumped
     * on each field validation failure, so a repeated error still emits a new value.
     */
    data class UiState(
        val email: String = "",
        val eulaAccepted: Boolean = false,
        val eulaErrorShown: Boolean = false,
        val fieldError: Int? = null,
        val formError: AuthMessage? = null,
        val isLoading: Boolean = false,
        val shakeTrigger: Int = 0,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        "app_preferences", Context.MODE_PRIVATE,
    )

    fun onScreenEnter() {
        /**
         * Any string stored under the key counts as accepted; the timestamp written by submit is
         * never parsed.
         */
        val accepted = prefs.getString(EULA_ACCEPTED_KEY, null) != null
        /**
         * Replaces the whole state, dropping typed email, errors and the loading flag.
         */
        _state.value = UiState(eulaAccepted = accepted)
    }

    fun onEmailChange(value: String) {
        _state.update {
            it.copy(
                email = value,
                fieldError = null,
                formError = null,
            )
        }
    }

    fun onEulaToggle(checked: Boolean) {
        _state.update {
            it.copy(
                eulaAccepted = checked,
                eulaErrorShown = if (checked) false else it.eulaErrorShown,
            )
        }
    }

    fun submit() {
        val current = _state.value
        // isLoading is set before the launch below, so a second tap is ignored until finally
        // clears it.
        if (current.isLoading) return
        val email = current.email.trim()

        // Checks stop at the first failure: empty, then format, then EULA.
        if (email.isEmpty()) {
            _state.update { it.copy(fieldError = R.string.auth_validation_email_required, shakeTrigger = it.shakeTrigger + 1) }
            return
        }
        if (!EMAIL_REGEX.matches(email)) {
            _state.update { it.copy(fieldError = R.string.auth_validation_email_invalid, shakeTrigger = it.shakeTrigger + 1) }
            return
        }
        // This path shows the EULA error without bumping shakeTrigger.
        if (!current.eulaAccepted) {
            _state.update {
                it.copy(
                    eulaErrorShown = true,
                    formError = AuthMessage.Res(R.string.auth_eula_required_error),
                )
            }
            return
        }

        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            try {
                // Only the lowercased copy is sent; the state keeps the text as typed.
                session.requestOtp(email.lowercase(Locale.ROOT))
                // Remember when the EULA was accepted; a failed write is ignored.
                runCatching {
                    prefs.edit().putString(EULA_ACCEPTED_KEY, Instant.now().toString()).apply()
                }
                toasts.show(
                    kind = ToastKind.Success,
                    message = appContext.getString(R.string.auth_email_sent_toast),
                )
            } catch (e: Exception) {
                // Any exception from the request or the toast becomes a form error.
                _state.update { it.copy(formError = AuthMessage.Caught(e)) }
            } finally {
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    companion object {
        const val EULA_ACCEPTED_KEY = "pref.eulaAcceptedV1"
        private val EMAIL_REGEX = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
    }
}
