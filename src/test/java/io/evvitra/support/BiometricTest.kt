package io.evvitra.support

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.evvitra.support.host.BiometricSensorStandIn
import io.evvitra.support.host.BiometricSensorStandIn.Answer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: unlock with biometrics (a cancelled prompt falls back to the PIN phase). */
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
}
