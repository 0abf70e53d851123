/*
 * Stand-in for the device's biometric sensor, the host's side of BiometricPrompt, which Robolectric
 * (the app's host here) lacks. install() leaves a device with no usable biometrics; enroll() makes
 * BiometricManager report strong biometrics, and every BiometricPrompt the app then shows is
 * answered, as soon as the main looper is idle, the way the user would: success or cancel. Built on
 * Robolectric's ShadowBiometricManager and ShadowBiometricPrompt; the app's BiometricService is
 * unchanged and runs androidx BiometricPrompt for real.
 */
package io.evvitra.support.host

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.os.MessageQueue
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

object BiometricSensorStandIn {
    enum class Answer { SUCCESS, CANCEL }

    @Volatile var answer = Answer.SUCCESS

    /** How many prompts the "user" has answered since install(). */
    @Volatile var prompts = 0
        private set

    private val user = MessageQueue.IdleHandler { touch(); true }

    /** Answers the prompt on screen, if any (the idle looper does it too; a busy screen may never idle). */
    fun touch() {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) return
        prompts++
        if (answer == Answer.SUCCESS) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled",
        )
    }

    fun install() {
        setUsable(false)
        answer = Answer.SUCCESS
        prompts = 0
        Looper.getMainLooper().queue.removeIdleHandler(user)
        Looper.getMainLooper().queue.addIdleHandler(user)
    }

    fun enroll(answer: Answer = Answer.SUCCESS) {
        this.answer = answer
        setUsable(true)
    }

    private fun setUsable(on: Boolean) {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)
        val shadow = Shadow.extract<ShadowBiometricManager>(manager)
        shadow.setCanAuthenticate(on)
        shadow.setAuthenticatorType(if (on) BiometricManager.Authenticators.BIOMETRIC_STRONG else 0)
    }
}
