/*
 * Drives the mobile sign-in state machine: it exposes the current step, user, access token and
 * pending email as state flows, and changes them as server calls succeed. Startup calls bootstrap,
 * which picks email entry or unlock from markers kept in the keystore. The email path runs
 * requestOtp, verifyOtp and submitPin in that order, and each later call returns early if the
 * earlier one left no pending email or session. The OTP path and both unlock paths end in
 * applyTokens, which stores tokens and markers and sets Authenticated; logout, forgot-PIN and
 * unauthorized handling clear state and step back to email or unlock.
 */
package io.evvitra.support.core.auth

import androidx.fragment.app.FragmentActivity
import io.evvitra.support.core.models.AuthStep
import io.evvitra.support.core.models.AuthTokensResponse
import io.evvitra.support.core.models.AuthUserLite
import io.evvitra.support.core.models.OtpAction
import io.evvitra.support.core.models.UnlockChallengeResponse
import io.evvitra.support.core.models.VerifyOtpResponse
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.ApiException
import io.evvitra.support.core.network.EmptyResponse
import io.evvitra.support.core.network.MobileAuthApi
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Auth state machine.
 *
 * bootstrap: installationId + читает session-markers + токен.
 *
 * Email/OTP flow:
 *   NeedsEmail → OTP request/verify → NeedsPinSetup/Verify/Reset → Authenticated
 */
class AuthSession(
  private val api: ApiClient,
  private val keystore: KeystoreStore,
  private val unlockCoordinator: UnlockCoordinator,
) {
  /**
   * Starts at Initializing, and bootstrap only acts while the step is still Initializing.
   */
  private val _step = MutableStateFlow<AuthStep>(AuthStep.Initializing)
  val step: StateFlow<AuthStep> = _step.asStateFlow()

  private val _user = MutableStateFlow<AuthUserLite?>(null)
  val user: StateFlow<AuthUserLite?> = _user.asStateFlow()

  /**
   * Mirrors the stored access token; it is filled by bootstrap and applyTokens and cleared by
   * handleUnauthorized and resetToEmail.
   */
  private val _token = MutableStateFlow<String?>(null)
  val token: StateFlow<String?> = _token.asStateFlow()

  private val _pendingEmail = MutableStateFlow<String?>(null)
  val pendingEmail: StateFlow<String?> = _pendingEmail.asStateFlow()

  /** Transient OTP+PIN session между verify-otp и setup-pin/verify-and-bind. */
  private var pendingSession: PendingSession? = null

  /**
   * Runs the suspend invalidate call from non-suspending methods; SupervisorJob keeps one failed
   * launch from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  /** bootstrap: проверяем session-markers + токен и выставляем начальный шаг. */
  fun bootstrap() {
    // A repeated call after the first step is set does nothing.
    if (_step.value != AuthStep.Initializing) return
    installationId() // материализуем installationId

    // Only the exact value "1" counts as enabled; a missing or other value counts as disabled.
    val pin = keystore.string(KeystoreKey.PIN_ENABLED) == "1"
    val bio = keystore.string(KeystoreKey.BIO_ENABLED) == "1"
    _token.value = keystore.string(KeystoreKey.ACCESS_TOKEN)

    // Нет ни PIN-, ни biometric-маркера — начинаем с email.
    if (!pin && !bio) {
      _step.value = AuthStep.NeedsEmail
      return
    }
    // Either marker leads to unlock, and the flag says whether to offer biometrics; for example,
    // PIN "1" with BIO missing gives NeedsUnlock(false).
    _step.value = AuthStep.NeedsUnlock(bio)
  }

  fun installationId(): String {
    // Returns the stored id when present; otherwise it creates a lowercase random UUID and stores
    // it, so later calls return the same value while that entry exists.
    keystore.string(KeystoreKey.INSTALLATION_ID)?.let { return it }
    val id = UUID.randomUUID().toString().lowercase()
    keystore.set(id, KeystoreKey.INSTALLATION_ID)
    return id
  }

  /** POST с уже закодированным телом; пустой ответ для EmptyResponse не парсим. */
  private suspend inline fun <reified T> post(path: String, body: ByteArray?): T {
    // The raw body is a string, so a blank body can be detected before decoding.
    val raw = api.send(path, "POST", body)
    @Suppress("UNCHECKED_CAST")
    return if (T::class == EmptyResponse::class && raw.isBlank()) {
      // Reified T lets the check compare the requested class; only an EmptyResponse request with a
      // blank body skips decoding.
      EmptyResponse() as T
    } else {
      api.json.decodeFromString<T>(raw)
    }
  }

  // ─── OTP flow ──────────────────────────────────────────────────

  suspend fun requestOtp(email: String) {
    post<EmptyResponse>(
      "/api/auth/mobile/request-otp",
      api.encodeBody(MobileAuthApi.RequestOtp(email, installationId())),
    )
    // Runs only after post returns, so a failed request leaves the email and step unchanged; the
    // stored email is trimmed and lowercased.
    _pendingEmail.value = email.trim().lowercase()
    _step.value = AuthStep.NeedsOtp
  }

  suspend fun verifyOtp(code: String) {
    // Returns silently if requestOtp has not completed.
    val email = _pendingEmail.value ?: return
    val resp = post<VerifyOtpResponse>(
      "/api/auth/mobile/verify-otp",
      api.encodeBody(MobileAuthApi.VerifyOtp(email, code, installationId())),
    )
    // The server's action picks both the next PIN step and the endpoint submitPin later calls.
    pendingSession = PendingSession(resp.sessionToken, resp.action)
    _user.value = resp.user
    _step.value = when (resp.action) {
      OtpAction.SETUP -> AuthStep.NeedsPinSetup
      OtpAction.VERIFY -> AuthStep.NeedsPinVerify
      OtpAction.RESET -> AuthStep.NeedsPinReset
    }
  }

  /** PIN + bind за один шаг. */
  suspend fun submitPin(pin: String, biometricRequested: Boolean) {
    val session = pendingSession ?: return
    // SETUP and RESET share one endpoint; the action string below tells them apart, and VERIFY
    // sends null.
    val endpoint = when (session.action) {
      OtpAction.SETUP -> "/api/auth/mobile/setup-pin-and-bind"
      OtpAction.RESET -> "/api/auth/mobile/setup-pin-and-bind"
      OtpAction.VERIFY -> "/api/auth/mobile/verify-pin-and-bind"
    }
    val action: String? = when (session.action) {
      OtpAction.SETUP -> "set"
      OtpAction.RESET -> "reset"
      OtpAction.VERIFY -> null
    }
    val tokens = post<AuthTokensResponse>(
      endpoint,
      api.encodeBody(
        MobileAuthApi.PinAndBind(
          session.token,
          action,
          pin,
          installationId(),
          biometricRequested,
        )
      ),
    )
    applyTokens(tokens)
    // Clearing the pending session after the tokens are applied makes a repeated submitPin return
    // early.
    pendingSession = null
    _pendingEmail.value = null
  }

  // ─── Unlock flow ───────────────────────────────────────────────

  sealed interface BiometricUnlockResult {
    data object Success : BiometricUnlockResult
    /** Биометрии нет/отключена — не логаут, в PIN. */
    data object Unavailable : BiometricUnlockResult
    /** Сессия мертва: сбрасываемся к логину. */
    data object SessionEnded : BiometricUnlockResult
    /**
     * Carries any non-session API error so the caller can show it without losing the session.
     */
    data class Failed(val error: ApiException) : BiometricUnlockResult
  }

  /** Разблокировка через общий UnlockCoordinator. */
  suspend fun tryBiometricUnlock(activity: FragmentActivity? = null): BiometricUnlockResult {
    return try {
      val tokens = unlockCoordinator.unlock(activity)
      applyTokens(tokens)
      BiometricUnlockResult.Success
    } catch (_: BiometricUnlockUnavailable) {
      // Биометрия не поднялась — НЕ logout: просто PIN.
      BiometricUnlockResult.Unavailable
    } catch (error: ApiException) {
      // Example: 403 deletes the biometric refresh first, so handleUnauthorized finds none, wipes
      // auth data and goes to NeedsEmail; 500 returns Failed and changes nothing.
      when (error.status) {
        // 401/403/404 — сессия мертва, токен зачищаем
        401, 403, 404 -> {
          keystore.delete(KeystoreKey.BIOMETRIC_REFRESH)
          handleUnauthorized()
          BiometricUnlockResult.SessionEnded
        }
        // Любой другой статус — НЕ разлогиниваем.
        else -> BiometricUnlockResult.Failed(error)
      }
    } catch (e: CancellationException) {
      // Rethrown before the generic catch, so cancelling the coroutine is not reported as
      // Unavailable.
      throw e
    } catch (_: Exception) {
      // Любой другой сбой — НЕ разлогинивать, в PIN.
      BiometricUnlockResult.Unavailable
    }
  }

  suspend fun unlockWithPin(pin: String) {
    // The challenge id from the first call is sent with the PIN to the second; if either call
    // throws, the state stays unchanged.
    val challenge = post<UnlockChallengeResponse>(
      "/api/auth/mobile/unlock/challenge",
      api.encodeBody(MobileAuthApi.InstallationOnly(installationId())),
    )
    val tokens = post<AuthTokensResponse>(
      "/api/auth/mobile/unlock/complete",
      api.encodeBody(MobileAuthApi.UnlockComplete(challenge.challengeId, pin, installationId())),
    )
    applyTokens(tokens)
  }

  // ─── Biometric ─────────────────────────────────────────────────

  val biometricPromptShown: Boolean
    get() = keystore.string(KeystoreKey.BIO_PROMPT_SHOWN) == "1"

  suspend fun enableBiometric() {
    // Сервер отдаёт новый biometric-refresh; сохраняем его вместе с маркерами.
    val result = post<JsonObject>(
      "/api/auth/mobile/biometric/enable",
      api.encodeBody(MobileAuthApi.InstallationOnly(installationId())),
    )
    val refreshToken = result["refreshToken"]?.jsonPrimitive?.content
    // Throws IllegalStateException before any keystore write when the response has no
    // refreshToken.
    checkNotNull(refreshToken) { "biometric/enable: в ответе нет refreshToken" }
    keystore.set(refreshToken, KeystoreKey.BIOMETRIC_REFRESH)
    // With this marker set, the next bootstrap offers biometric unlock.
    keystore.set("1", KeystoreKey.BIO_ENABLED)
    keystore.set("1", KeystoreKey.BIO_PROMPT_SHOWN)
  }

  fun markBiometricPromptShown() {
    keystore.set("1", KeystoreKey.BIO_PROMPT_SHOWN)
  }

  // ─── Logout / reset ────────────────────────────────────────────

  /**
   * Полный logout: push-токен устройства деактивируется ДО wipe.
   */
  suspend fun logout(deregisterPush: suspend () -> Unit) {
    // The id is read before the wipe below.
    val id = installationId()
    // Revoke failures are ignored so that push deregistration, invalidation, the wipe and the
    // reset still run in that order.
    runCatching {
      post<EmptyResponse>(
        "/api/auth/mobile/revoke-installation",
        api.encodeBody(MobileAuthApi.InstallationOnly(id)),
      )
    }
    deregisterPush()
    unlockCoordinator.invalidate()
    keystore.wipeAuthData(false)
    resetToEmail()
  }

  /** Email-шаг без серверного revoke. */
  fun resetToEmailFlow() {
    // Unlike resetToEmail, this leaves the token, the user and the keystore untouched.
    pendingSession = null
    _pendingEmail.value = null
    _step.value = AuthStep.NeedsEmail
  }

  suspend fun forgotPinWipe() {
    // Ошибку запроса глушим: wipe идёт в любом случае.
    runCatching {
      post<EmptyResponse>(
        "/api/auth/mobile/forgot-pin",
        api.encodeBody(MobileAuthApi.InstallationOnly(installationId())),
      )
    }
    unlockCoordinator.invalidate()
    keystore.wipeAuthData(true)
    resetToEmail()
  }

  /**
   * Сбрасывает access-токен. Есть biometric-refresh — остаёмся на unlock,
   * иначе зачищаем auth-данные и уходим на email-шаг.
   */
  fun handleUnauthorized() {
    _token.value = null
    // Launched rather than awaited, because this method is not suspending.
    scope.launch { unlockCoordinator.invalidate() }

    val refresh = keystore.string(KeystoreKey.BIOMETRIC_REFRESH)
    // Without a biometric refresh token there is no way to unlock, so the stored auth data is
    // wiped.
    if (refresh == null) {
      // Нет biometric-refresh: зачищаем auth-данные.
      keystore.wipeAuthData(false)
      _step.value = AuthStep.NeedsEmail
      return
    }

    // With a refresh token, the user stays on unlock and biometrics are offered only if
    // BIO_ENABLED is "1".
    _step.value = AuthStep.NeedsUnlock(keystore.string(KeystoreKey.BIO_ENABLED) == "1")
  }

  /** Разлогин без серверного revoke. Сбрасывает состояние в email-шаг. */
  fun forceLogout() {
    keystore.wipeAuthData(false)
    // Сбрасываем и кеш UnlockCoordinator.
    scope.launch { unlockCoordinator.invalidate() }
    resetToEmail()
  }

  /**
   * The PIN marker is always set. The refresh token and BIO marker are written only when the
   * response includes a refresh token, so a response without one leaves any earlier biometric
   * values in place.
   */
  private fun applyTokens(tokens: AuthTokensResponse) {
    keystore.set(tokens.accessToken, KeystoreKey.ACCESS_TOKEN)
    keystore.set("1", KeystoreKey.PIN_ENABLED)
    val refreshToken = tokens.refreshToken
    if (refreshToken != null) {
      keystore.set(refreshToken, KeystoreKey.BIOMETRIC_REFRESH)
      keystore.set("1", KeystoreKey.BIO_ENABLED)
    }
    _token.value = tokens.accessToken
    _user.value = tokens.user
    _step.value = AuthStep.Authenticated
  }

  /**
   * Clears both the in-memory session and the pending OTP state, so any later verifyOtp or
   * submitPin returns early.
   */
  private fun resetToEmail() {
    _token.value = null
    _user.value = null
    pendingSession = null
    _pendingEmail.value = null
    _step.value = AuthStep.NeedsEmail
  }

  /**
   * Holds the OTP session token and action between verifyOtp and submitPin; it exists only in
   * memory.
   */
  private data class PendingSession(
    val token: String,
    val action: OtpAction,
  )
}
