package io.evvitra.support.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.ApiException
import io.evvitra.support.core.network.EmptyResponse
import io.evvitra.support.core.network.MobileAuthApi
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * OTP-flow для удаления аккаунта. Два шага:
 *  1. `sendCode` → POST `/api/auth/mobile/delete-account/request` с `{installationId}`.
 *     Initial vs resend контролируется флагом — на initial переключаем UI на OTP шаг,
 *     на resend остаёмся.
 *  2. `confirm(code)` → POST `/api/auth/mobile/delete-account/confirm` с `{installationId, code}`.
 *     Локально — `session.forceLogout()`.
 *
 * Ошибка `OTP_INVALID` или 401 во время confirm трактуется как "неверный код".
 */
class DeleteAccountViewModel @Inject constructor(
    private val api: ApiClient,
    private val session: AuthSession,
    private val toasts: ToastCenter,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    enum class Step { Intro, Otp }

    private val _step = MutableStateFlow(Step.Intro)
    val step: StateFlow<Step> = _step.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Email юзера для подписи в OTP-шаге — берём из сессии, фоллбэк пустая строка. */
    val accountEmail: String
        get() = session.user.value?.email ?: ""

    /** Юзер ввёл/удалил цифру в OTP-input. Мы валидируем длину в [confirm], тут без фильтров. */
    fun onCodeChange(next: String) {
        _code.value = next
    }

    /**
     * Отправить код. `isResend=true` — то же API, но без переключения шага: сбрасываем
     * введённый код и показываем toast "код переслан" вместо "код отправлен".
     */
    fun sendCode(isResend: Boolean = false) {
        viewModelScope.launch {
            doSendCode(isResend)
        }
    }

    /** То же, что [sendCode], но дожидается завершения запроса. */
    suspend fun sendCodeAndWait(isResend: Boolean) {
        // Runs in viewModelScope, not the caller's scope, so cancelling the caller only stops the
        // wait. The request still finishes and updates state.
        viewModelScope.launch {
            doSendCode(isResend)
        }.join()
    }

    private suspend fun doSendCode(isResend: Boolean) {
        // Drops the call while any request, send or confirm, is in flight. The flag is checked and
        // set before the first suspension point.
        if (_isLoading.value) return
        _isLoading.value = true
        _errorMessage.value = null
        try {
            val body = api.encodeBody(
                MobileAuthApi.InstallationOnly(installationId = session.installationId()),
            )
            val text = api.send("/api/auth/mobile/delete-account/request", "POST", body)
            // Пустое тело ответа считается успехом, иначе проверяем, что это EmptyResponse.
            if (text.isNotBlank()) api.json.decodeFromString<EmptyResponse>(text)
            _isLoading.value = false
            if (isResend) {
                // Resend clears the typed code so digits meant for the previous code are not
                // submitted.
                _code.value = ""
                toasts.show(ToastKind.Info, context.getString(R.string.delete_account_otp_code_resent_toast))
            } else {
                _step.value = Step.Otp
                toasts.show(
                    ToastKind.Info,
                    context.getString(R.string.delete_account_otp_code_sent_toast, accountEmail),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation keeps propagating. Otherwise the generic Exception branch
            // below would swallow it and show a send error.
            throw e
        } catch (e: ApiException) {
            _isLoading.value = false
            val retry = e.retryAfterSec
            _errorMessage.value = when {
                // The countdown text needs both a 429 and a retryAfterSec value. For example,
                // retry = 30 picks the plural form for 30 and inserts 30. With no value, the
                // server message or the generic text is used.
                e.status == 429 && retry != null ->
                    context.resources.getQuantityString(
                        R.plurals.delete_account_errors_rate_limit,
                        retry,
                        retry,
                    )
                // A non-empty server message is shown as is, ahead of the generic text.
                e.message.isNotEmpty() -> e.message
                else -> context.getString(R.string.delete_account_errors_send_failed)
            }
        } catch (e: Exception) {
            _isLoading.value = false
            _errorMessage.value = context.getString(R.string.delete_account_errors_send_failed)
        }
    }

    /**
     * Подтвердить код. На успех чистим локальный токен-стейт через forceLogout.
     */
    fun confirm() {
        val code = _code.value
        // Exactly six characters are required. Their content is not checked, since onCodeChange
        // accepts any input.
        if (code.length != 6 || _isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val body = api.encodeBody(
                    MobileAuthApi.DeleteAccountConfirm(
                        installationId = session.installationId(),
                        code = code,
                    ),
                )
                val text = api.send("/api/auth/mobile/delete-account/confirm", "POST", body)
                // Same rule as the send request: a blank body is success. Any other body must
                // decode as EmptyResponse, or the generic Exception branch shows the delete error.
                if (text.isNotBlank()) api.json.decodeFromString<EmptyResponse>(text)
                // Юзер удалён на бэке, выкидываем локально.
                session.forceLogout()
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not turned into a delete error below.
                throw e
            } catch (e: ApiException) {
                _isLoading.value = false
                if (e.isCode("OTP_INVALID") || e.status == 401) {
                    _errorMessage.value = context.getString(R.string.delete_account_otp_invalid_code)
                    // Once the code is cleared, the six-character check in confirm blocks a
                    // resubmit until a new code is typed.
                    _code.value = ""
                } else {
                    _errorMessage.value =
                        if (e.message.isNotEmpty()) e.message
                        else context.getString(R.string.delete_account_errors_delete_failed)
                }
            } catch (e: Exception) {
                _isLoading.value = false
                _errorMessage.value = context.getString(R.string.delete_account_errors_delete_failed)
            }
        }
    }
}
