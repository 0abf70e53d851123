package io.evvitra.support

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.host.BiometricSensorStandIn
import io.evvitra.support.host.BiometricSensorStandIn.Answer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: unlock with biometrics, the opt-in offer, the silent refresh on a 401. */
@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    private val start = StartState()
    private val app = appRule()
    @get:Rule val chain: RuleChain = startChain(start, app)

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
        app.waitUntil(10_000) { BiometricSensorStandIn.touch(); keystore().string(KeystoreKey.BIO_ENABLED) == "1" }
        assertTrue(installation(start.installationId)!!.getBoolean("biometric"))
    }

    @Test @Start(signedIn = false, sensor = true)
    fun expiredTokenIsRefreshedSilentlyWithBiometrics() {
        app.signUp(start.email)
        val old = keystore().string(KeystoreKey.ACCESS_TOKEN)
        StubServer.call("POST", "/stub/expire-tokens", JSONObject().put("email", start.email))
        // Back to the foreground: the app reloads, gets 401s and refreshes through the prompt.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil(10_000) { BiometricSensorStandIn.touch(); keystore().string(KeystoreKey.ACCESS_TOKEN) != old }
        app.waitForIdle()
        app.waitForText("Tickets")
        assertEquals(0, app.onAllNodesWithTextCount("Welcome back"))
        assertNotEquals(old, keystore().string(KeystoreKey.ACCESS_TOKEN))
    }
}

private fun App.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
