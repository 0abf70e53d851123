/*
 * Drives account deletion, the restriction modal and forced logout through the running app, while
 * StubServer's /stub endpoints change the account from outside. Each UI test signs in first and
 * then waits on screen text, the socket status or collected toast messages. banUntilParsing
 * instead checks BanInfo's date handling and the ban holder's setBan directly. toasts() has to be
 * called before the step whose toast it checks, because its list only fills from that moment on.
 */
package io.evvitra.support

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.evvitra.support.core.models.ConnectionStatus
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import io.evvitra.support.core.models.BanInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Delete account, the ban modal, forced logout. */
@RunWith(RobolectricTestRunner::class)
class AccountEndTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    /**
     * Waits until no node contains the text, even as a substring, so a longer label that includes
     * it still counts as shown; the default wait is 15 s.
     */
    private fun gone(text: String, timeoutMs: Long = 15_000) =
        app.waitUntil(timeoutMs) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Blocks for up to 30 s until the app's socket reports Connected, so that state changes pushed
     * by the server afterwards reach a live connection.
     */
    private fun connected() =
        app.waitUntil(30_000) { app.activity.graph.socket.status.value == ConnectionStatus.Connected }

    /** Every toast message the app shows from now on (a toast lasts 2 s, a screen poll may miss it). */
    private fun toasts(): List<String> {
        // The list is returned at once, still empty, and the collector launched on the Main
        // dispatcher keeps adding to it; null toast values are skipped.
        val seen = mutableListOf<String>()
        app.runOnUiThread {
            CoroutineScope(Dispatchers.Main).launch { app.activity.graph.toasts.current.collect { t -> t?.let { seen += it.message } } }
        }
        return seen
    }

    private fun openDeleteAccount() {
        app.onNodeWithText("Settings").performClick()
        app.waitForText("Version")
        requestDeleteCode()
    }

    private fun requestDeleteCode() {
        // Takes the first of possibly several "Delete account" nodes and scrolls it into view
        // before tapping it.
        app.onAllNodesWithText("Delete account")[0].performScrollTo().performClick()
        app.waitForText("This can't be undone")
        // Both taps are needed to request a code; afterwards the callers expect either "Code sent
        // to" or a rate-limit message.
        app.onNodeWithText("Send code").performScrollTo().performClick()
        app.onNodeWithText("Continue").performClick()
    }

    @Test fun deleteAccountWithTheMailedCode() {
        val email = app.signIn()
        openDeleteAccount()
        app.waitForText("Code sent to $email")
        // Collection starts before the code is typed, because the deletion toast appears only
        // after the code and lasts about 2 s.
        val toasts = toasts()
        app.typeDigits(StubServer.mailbox(email))
        app.waitForTextOrDump("Sign in with email")
        app.waitUntil(15_000) { "Your account has been deleted" in toasts }
    }

    @Test fun deleteAccountWrongCodeThenRateLimitOnANewRequest() {
        val email = app.signIn()
        openDeleteAccount()
        app.waitForText("Code sent to $email")
        // Shifts the mailed code by one and wraps at a million so the result is always wrong but
        // still six digits, e.g. "012345" becomes "012346" and "999999" becomes "000000".
        val wrong = ((StubServer.mailbox(email).toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        app.typeDigits(wrong)
        app.waitForText("Invalid code")
        // Returns to Settings without the code, so the next request comes right after a failed
        // attempt, which the test expects to be rate-limited.
        app.onAllNodesWithText("Cancel")[0].performScrollTo().performClick()
        app.waitForText("Version")
        requestDeleteCode()
        app.waitForText("Too many attempts. Try again in")
    }

    @Test fun banModalShowsCountdownAndPermanentAndLiftsOnTheStub() {
        val email = "ban${System.nanoTime()}@example.com"
        // Restricted before sign-in: the modal comes from the status read on connect.
        val until = Instant.now().plusSeconds(2 * 3600 + 30).toString()
        StubServer.call("POST", "/stub/restrict", JSONObject().put("email", email).put("reason", "Spam").put("until", until))
        app.signIn(email)
        connected()
        app.waitForTextOrDump("Support access restricted")
        app.waitForText("Spam")
        app.waitForText("2h 0m")
        // Restricting again without "until" makes the ban permanent, and the modal that is already
        // open must switch to show that.
        StubServer.call("POST", "/stub/restrict", JSONObject().put("email", email))
        app.waitForText("Permanent")
        // Lifting the restriction on the server must close the modal without any user action.
        StubServer.call("POST", "/stub/unrestrict", JSONObject().put("email", email))
        gone("Support access restricted")
    }

    @Test fun banEndsByItselfWhenTheCountdownRunsOut() {
        val email = app.signIn()
        connected()
        // Three seconds ahead, so gone() must see the modal close by itself within its 20 s wait
        // once this time has passed.
        val until = Instant.now().plusSeconds(3).toString()
        StubServer.call("POST", "/stub/restrict", JSONObject().put("email", email).put("until", until))
        app.waitForText("Support access restricted")
        gone("Support access restricted", 20_000)
    }

    @Test fun forcedLogoutFromTheStub() {
        val email = app.signIn()
        connected()
        Thread.sleep(2_000) // the requests that follow sign-in are answered before the tokens go
        app.waitForIdle()
        // Collected only after the sign-in traffic has settled, so the assertion below concerns
        // the forced logout.
        val toasts = toasts()
        StubServer.call("POST", "/stub/force-logout", JSONObject().put("email", email))
        app.waitForTextOrDump("Sign in with email")
        // startsWith, because the session-ended message carries more text after this prefix.
        app.waitUntil(15_000) { toasts.any { it.startsWith("Your session has ended") } }
    }

    @Test fun banUntilParsing() {
        // The offset is normalised to UTC: 12:00 at +03:00 is 09:00Z.
        assertEquals(Instant.parse("2030-01-01T09:00:00Z"), BanInfo(null, "2030-01-01T12:00:00+03:00").until)
        // The far-future 9999-12-31 timestamp counts as a permanent ban, while an ordinary 2030
        // date does not.
        assertTrue(BanInfo(null, "9999-12-31T23:59:59.000Z").isPermanent)
        assertFalse(BanInfo(null, "2030-01-01T00:00:00Z").isPermanent)
        // An unparseable time gives no until and is not treated as permanent.
        assertNull(BanInfo(null, "soon").until)
        assertFalse(BanInfo(null, "soon").isPermanent)
        val ban = app.activity.graph.ban
        // setBan runs on the UI thread, and each value is read back right after the call that set
        // it.
        app.runOnUiThread {
            // An unparseable time leaves no ban set, and so does a time already in the past.
            ban.setBan("x", "soon")
            assertNull(ban.ban.value)
            ban.setBan("x", Instant.now().minusSeconds(1).toString())
            assertNull(ban.ban.value)
            // Only a future time keeps the ban, with its reason.
            ban.setBan("x", "2999-01-01T00:00:00+01:00")
            assertEquals("x", ban.ban.value?.reason)
        }
    }
}
