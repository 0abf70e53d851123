/*
 * Tests the code step against the stub server, covering a wrong code, the resend cooldown and
 * going back to change the address. The cooldown test moves two clocks together: the instrumented
 * system clock that the auth screens read, and the compose clock that drives recomposition. It
 * then checks the stub mailbox's createdAt to tell whether a new code went out.
 */
package io.evvitra.support

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The code step (wrong code, resend after its cooldown, change e-mail). */
@RunWith(RobolectricTestRunner::class)
// The cooldown counts on the clock of the auth screens; instrumented, they read the host's clock,
// which the test moves on instead of waiting a minute.
@Config(instrumentedPackages = ["io.evvitra.support.feature.auth"])
class OtpStepTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun wrongCodeShowsTheOtpErrorAndChangeEmailGoesBack() {
        val email = newEmail("otp")
        app.requestCode(email)
        // Types whichever of two codes differs from the mailed one, so the entry is wrong whatever
        // the stub generated.
        app.type(if (StubServer.mailbox(email) == "000000") "111111" else "000000")
        app.waitForText("Invalid code")
        app.tap("Change email")
        app.waitForText("Sign in with email")
    }

    @Test fun resendWaitsOutItsCooldown() {
        val email = newEmail("resend")
        app.requestCode(email)
        val first = mailedAt(email)
        app.waitForText("Resend in 01:00")
        // A tap during the cooldown must send nothing; the unchanged createdAt at the next check
        // proves it.
        app.onNodeWithText("Resend in", substring = true).performClick()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        app.mainClock.advanceTimeBy(1_000)
        app.waitForText("Resend in 00:")
        assertEquals(first, mailedAt(email))
        // 30 plus 31 seconds passes the 01:00 shown at the start, so the resend button is offered.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        app.mainClock.advanceTimeBy(1_000)
        app.tap("Resend code")
        app.waitUntil(5_000) { mailedAt(email) != first }
        app.waitForText("Resend in 01:00")
    }

    private fun mailedAt(email: String) =
        JSONObject(StubServer.call("GET", "/stub/mailbox?email=$email")).getString("createdAt")
}
