package io.evvitra.support.feature.auth.screens

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.auth.AuthSession.BiometricUnlockResult
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.core.models.ServerCode
import io.evvitra.support.feature.auth.AuthMessage
import io.evvitra.support.feature.auth.isServerCode
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the unlock screen. Carries [AuthSession] straight through: `tryBiometricUnlock` →
 * `unlockWithPin` → (`DEVICE_REVOKED` / `RECOVERY_REQUIRED`) `forgotPinWipe`, other failures →
 * error + shake (wrapped in [AuthMessage]).
 */
class UnlockViewModel @Inject constructor(
    private val session: AuthSession,
    private val biometric: BiometricService,
) : ViewModel() {

    /** Which branch of the unlock screen is shown. */
    enum class Phase { Biometric, Pin }

    data class UiState(
        val phase: Phase = Phase.Biometric,
        val code: String = "",
        val error: AuthMessage? = null,
        /** Biometric OS prompt in flight. */
        val isBiometricRunning: Boolean = false,
        /** PIN attempt in flight. */
        val isPinRunning: Boolean = false,
        /** Bumped on a failed PIN attempt to shake the input. */
        val shakeTrigger: Int = 0,
        val biometricKind: BiometricService.Kind = BiometricService.Kind.NONE,
        val canOfferBiometric: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var biometricEnabled: Boolean = false
    private var didAutoRun: Boolean = false

    // Kept so in-screen button handlers can reuse the FragmentActivity the auto-run handed us. Held
    // weakly: the model outlives a recreated activity.
    private var lastActivity: WeakReference<FragmentActivity>? = null

    /** Resolves the starting phase + this device's available biometric provider.
     *  `biometricEnabled` is passed in so biometrics only gate the unlock once the user has
     *  turned them on. */
    fun onScreenEnter(biometricEnabled: Boolean) {
        this.biometricEnabled = biometricEnabled
        this.didAutoRun = false
        val kind = biometric.availableKind()
        // Replaces the whole state, dropping any code, error or shake count left from an earlier
        // visit.
        _state.value = UiState(
            phase = if (biometricEnabled) Phase.Biometric else Phase.Pin,
            biometricKind = kind,
            canOfferBiometric = biometricEnabled && kind != BiometricService.Kind.NONE,
        )
    }

    fun onCodeChange(value: String) {
        // Typing clears the previous error.
        _state.update { it.copy(code = value, error = null) }
    }

    /**
     * Auto-runs the biometric prompt while the biometric phase is shown. `activity` may be `null`,
     * in which case the last known activity is used. Guarded so it runs once until the user
     * switches to PIN.
     */
    fun autoRunIfNeeded(activity: FragmentActivity?) {
        if (activity != null) lastActivity = WeakReference(activity)
        val s = _state.value
        if (s.phase != Phase.Biometric) return
        // Returns before didAutoRun is set, so nothing is counted as auto-run on this path.
        if (!biometricEnabled || s.biometricKind == BiometricService.Kind.NONE) {
            // Biometrics off or unavailable — fall back to PIN.
            _state.update { it.copy(phase = Phase.Pin) }
            return
        }
        if (didAutoRun) return
        didAutoRun = true
        runBiometric(activity)
    }

    /** Runs the biometric prompt; falls back to PIN when it is unavailable or fails. */
    fun runBiometric(activity: FragmentActivity?) {
        if (activity != null) lastActivity = WeakReference(activity)
        // A second call while the prompt is still showing is dropped, so only one prompt runs at a
        // time.
        if (_state.value.isBiometricRunning) return // overlap guard
        _state.update { it.copy(isBiometricRunning = true) }
        viewModelScope.launch {
            try {
                // A null activity falls back to the one from the last call, so button handlers
                // need not pass one; it is still null if no call ever supplied one, or once that
                // activity is gone.
                when (val r = session.tryBiometricUnlock(activity ?: lastActivity?.get())) {
                    // Success and SessionEnded need no state change here.
                    BiometricUnlockResult.Success, BiometricUnlockResult.SessionEnded -> Unit
                    // Fall back to the PIN screen, no error message.
                    BiometricUnlockResult.Unavailable -> _state.update { it.copy(phase = Phase.Pin) }
                    // Fall back to the PIN screen with an inline error.
                    is BiometricUnlockResult.Failed ->
                        _state.update { it.copy(phase = Phase.Pin, error = AuthMessage.Caught(r.error)) }
                }
            } finally {
                // This runs on success, on failure and on cancellation, so the biometric button
                // never stays locked.
                _state.update { it.copy(isBiometricRunning = false) }
            }
        }
    }

    fun switchToPin() {
        _state.update { it.copy(phase = Phase.Pin) }
        // Clearing the flag lets the prompt run automatically again when the user switches back.
        didAutoRun = false
    }

    fun switchToBiometric() {
        _state.update { it.copy(phase = Phase.Biometric) }
        // Goes through the same guards, so this falls back to PIN when biometrics are off or
        // unavailable.
        autoRunIfNeeded(lastActivity?.get())
    }

    fun submitPin(pin: String) {
        // Ignores any PIN that is not exactly six characters, and any submit while an attempt is
        // still running.
        if (_state.value.isPinRunning || pin.length != 6) return // overlap guard + sane-pin guard
        _state.update { it.copy(isPinRunning = true) }
        viewModelScope.launch {
            try {
                session.unlockWithPin(pin)
            } catch (e: Exception) {
                // DEVICE_REVOKED and RECOVERY_REQUIRED both mean the PIN can no longer be
                // repaired → silent forgotPinWipe; any other error shakes the input + shows the
                // error message.
                if (isServerCode(e, ServerCode.DEVICE_REVOKED) ||
                    isServerCode(e, ServerCode.RECOVERY_REQUIRED)
                ) {
                    // No error is shown here. Only isPinRunning is reset, in the finally block.
                    session.forgotPinWipe()
                } else {
                    // Incrementing shakeTrigger (for example 2 to 3) gives each failure a new
                    // state, so the input shakes again even when the error message repeats.
                    _state.update { it.copy(code = "", error = AuthMessage.Caught(e), shakeTrigger = it.shakeTrigger + 1) }
                }
            } finally {
                _state.update { it.copy(isPinRunning = false) }
            }
        }
    }

    fun forgotPin() {
        viewModelScope.launch { session.forgotPinWipe() }
    }

    fun logout() {
        // onFinish is a no-op.
        viewModelScope.launch { session.logout {} }
    }
}
