/*
 * Exercises biometric unlock through BiometricSensorStandIn: its answer field decides how each
 * prompt ends and its prompts field counts the prompts. The @Start annotation on each test sets
 * sign-in, sensor and biometric state through StartState before the activity starts, which is why
 * start comes ahead of app in startChain. Checks read KeystoreKey entries and the StubServer
 * installation record, and they wait with waitRunningLooper wherever the result is produced on the
 * main looper.
 */
package io.evvitra.support

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.host.BiometricSensorStandIn
import io.evvitra.support.host.BiometricSensorStandIn.Answer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Unlock with biometrics, the opt-in offer, the silent refresh on a 401. */
@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    private val start = StartState()
    private val app = appRule()
    @get:Rule val chain: RuleChain = startChain(start, app)

    /**
     * The prompt at launch is cancelled, so the PIN screen shows; the answer switches to SUCCESS
     * before the next tap, and the test expects two prompts in all by the end.
     */
    @Test @Start(biometric = true, sensor = true, answer = Answer.CANCEL)
    fun cancelledPromptFallsBackToPinThenBiometricsUnlock() {
        app.waitForText("Forgot your PIN?")
        BiometricSensorStandIn.answer = Answer.SUCCESS
        app.onNodeWithText("Sign in with fingerprint").performClick()
        app.waitForText("Welcome back")
        app.onNodeWithText("Sign in with fingerprint").performClick()
        app.waitForText("Tickets")
        assertEquals(2, BiometricSensorStandIn.prompts)
    }

    @Test @Start(sensor = true)
    fun optInOfferAfterPinUnlockEnablesBiometrics() {
        app.type(PIN)
        app.waitForText("Use fingerprint to sign in?")
        app.onNodeWithText("Enable").performClick()
        // The keystore write happens on the main looper, which plain waitUntil would not run,
        // hence waitRunningLooper.
        app.waitRunningLooper { keystore().string(KeystoreKey.BIO_ENABLED) == "1" }
        assertEquals("1", keystore().string(KeystoreKey.BIO_PROMPT_SHOWN))
        // The installation record on the StubServer must also carry biometric = true.
        assertTrue(installation(start.installationId)!!.getBoolean("biometric"))
    }

    @Test @Start(signedIn = false, sensor = true)
    fun expiredTokenIsRefreshedSilentlyWithBiometrics() {
        app.signUp(start.email)
        // Kept so the test can show afterwards that the refresh replaced the stored access token.
        val old = keystore().string(KeystoreKey.ACCESS_TOKEN)
        StubServer.call("POST", "/stub/expire-tokens", JSONObject().put("email", start.email))
        // Back to the foreground: the app reloads, gets 401s and refreshes through the prompt.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Holds only once exactly one prompt has run and the stored token differs from old.
        app.waitRunningLooper { BiometricSensorStandIn.prompts == 1 && keystore().string(KeystoreKey.ACCESS_TOKEN) != old }
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText("Tickets").fetchSemanticsNodes().isNotEmpty())
        // No "Welcome back" screen appears, so the refresh finished without sending the user to
        // unlock.
        assertTrue(app.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isEmpty())
        assertEquals(1, BiometricSensorStandIn.prompts)
    }
}

/**
 * waitUntil only advances Compose's clock; the prompt's answer and the code awaiting it run on the
 * main looper, which Robolectric (paused looper) runs only when the test idles it.
 */
private fun App.waitRunningLooper(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
