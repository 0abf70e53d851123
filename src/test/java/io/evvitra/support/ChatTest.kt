/*
 * Runs the chat screen end to end against StubServer: opening from the list and by deep link, read
 * marks, presence and typing, send confirmation with cooldown and rate limits, replies carrying
 * quotes, and live staff events. Tests act as staff by POSTing to /stub paths and check the result
 * both on screen and in /stub/state, which state, ticket and messages read afresh on every call.
 * chatWithTicket, openByDeepLink, send and see are extensions on the Compose test rule, and
 * ChatPhotosTest relies on chatWithTicket as well.
 */
package io.evvitra.support

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import androidx.test.platform.app.InstrumentationRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.width
import org.robolectric.annotation.Config

/** The chat, run from the start against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun opensFromListAndDeepLinkWithHistoryReadMarkPresenceAndTyping() {
        val id = app.chatWithTicket("Login trouble", "First words")
        app.onNodeWithContentDescription("Back").performClick()
        app.see("Login trouble")
        staff("/stub/tickets/$id/reply", JSONObject().put("text", "We are on it"))
        // The server must count the staff reply as unread while the chat is closed.
        app.waitUntil(10_000) { ticket(id).getInt("unreadCount") == 1 }
        app.onNodeWithText("Login trouble").performClick()
        app.see("We are on it")
        app.see("First words")
        // Opening the chat must send a read mark that brings the server's unread count back to 0.
        app.waitUntil(10_000) { ticket(id).getInt("unreadCount") == 0 }
        val presence = state().getJSONArray("presence")
        // An active presence entry for this ticket means the open chat announced itself to the
        // server.
        assertTrue((0 until presence.length()).any { presence.getJSONObject(it).let { p -> p.getString("ticketId") == id && p.getBoolean("active") } })
        app.onNode(hasSetTextAction()).performTextInput("typ")
        // Typing must reach the server's typing list before anything is sent.
        app.waitUntil(10_000) { state().getJSONArray("typing").toString().contains("\"typ\"") }
        app.onNodeWithContentDescription("Back").performClick()
        app.see("Login trouble")
        app.openByDeepLink(id)
        app.see("We are on it")
        app.see("Message")
    }

    @Test fun sendIsConfirmedThenCooldownStreakAndRateLimit() {
        val id = app.chatWithTicket("Payment", "Card declined")
        // Counts include the first message made with the ticket: "one" makes 2, "two" and "three"
        // make 4, the staff reply 5, and "four" and "five" 7.
        app.send("one")
        app.waitUntil(10_000) { messages(id).length() == 2 }
        // A single "one" on screen means the confirmed message replaced the pending copy and was
        // not added next to it.
        app.waitUntil(5_000) { app.onAllNodesWithText("one").fetchSemanticsNodes().size == 1 }
        app.send("two"); app.send("three")
        app.waitUntil(10_000) { messages(id).length() == 4 }
        staff("/stub/tickets/$id/reply", JSONObject().put("text", "Looking"))
        app.send("four"); app.send("five")
        app.waitUntil(10_000) { messages(id).length() == 7 }
        app.send("six")
        // The rejected "six" is returned to the input field and never stored, so the count stays
        // at 7.
        app.see("back in the input field")
        app.waitUntil(5_000) { app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().any { it.config.toString().contains("six") } }
        assertEquals(7, messages(id).length())
    }

    @Test fun unansweredStreakRaisesAdvisoryAndCooldownHoldsTheNextMessage() {
        val id = app.chatWithTicket("Delivery", "Where is it")
        for (t in listOf("a1", "a2", "a3", "a4", "a5")) { app.send(t); app.waitUntil(10_000) { messages(id).toString().contains("\"$t\"") } }
        // Five sends plus the opening message make 6 without a staff reply, which raises the
        // advisory.
        app.see("Unanswered messages: 6")
        app.onNode(hasSetTextAction()).performTextInput("a6")
        app.onNodeWithContentDescription("Send").performClick()
        Thread.sleep(500); app.waitForIdle()
        // After 500 ms the server still has 6 messages, so the cooldown held a6 back.
        assertEquals(6, messages(id).length())
    }

    @Test fun replyBySwipeAndMenuCarriesQuoteThatJumpsToTheMessage() {
        val id = app.chatWithTicket("Refund", "Need refund")
        staff("/stub/tickets/$id/reply", JSONObject().put("text", "Which order"))
        app.see("Which order")
        // A 400 px left swipe from the bubble's centre starts a reply, confirmed by the "Cancel
        // reply" control.
        app.onNodeWithText("Which order").performTouchInput { swipeLeft(startX = centerX, endX = centerX - 400f) }
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Cancel reply").fetchSemanticsNodes().isNotEmpty() }
        app.send("Order 42")
        app.waitUntil(10_000) { messages(id).length() == 3 }
        // The reply's replyTo must point at the staff message at index 1.
        assertEquals(messages(id).getJSONObject(1).getString("_id"), messages(id).getJSONObject(2).getJSONObject("replyTo").getString("_id"))
        // Two "Which order" nodes are expected: the original bubble and its quote in the reply.
        app.waitUntil(5_000) { app.onAllNodesWithText("Which order").fetchSemanticsNodes().size == 2 }
        // Reply from the menu, while newer messages push the first one out of sight.
        app.onNodeWithText("Need refund").performTouchInput { longClick() }
        app.see("Reply")
        app.onNodeWithText("Reply").performClick()
        // The fillers are tall so the quoted message scrolls out of view while the reply is
        // pending.
        for (i in 1..2) staff("/stub/tickets/$id/reply", JSONObject().put("text", "Filler $i" + "\nline".repeat(12)))
        app.see("Filler 2")
        app.send("Still waiting")
        app.waitUntil(10_000) { messages(id).length() == 6 }
        // Messages are the opening one, the staff question, "Order 42", two fillers and this
        // reply, so index 5 must quote index 0.
        assertEquals(messages(id).getJSONObject(0).getString("_id"), messages(id).getJSONObject(5).getJSONObject("replyTo").getString("_id"))
        app.onNodeWithText("Order 42").assertIsNotDisplayed()
        // Tapping the quote scrolls back to the quoted message.
        val quotes = app.onAllNodesWithText("Need refund")
        // Picks the first "Need refund" node that is actually displayed, which is the quote, since
        // the original is off screen.
        quotes[(0 until quotes.fetchSemanticsNodes().size).first { runCatching { quotes[it].assertIsDisplayed() }.isSuccess }].performClick()
        // Passes once some "Order 42" node lies fully within the window's height, which shows the
        // list scrolled back to the quoted area.
        app.waitUntil(5_000) { app.onAllNodesWithText("Order 42").fetchSemanticsNodes().any { it.boundsInRoot.top >= 0f && it.boundsInRoot.bottom <= app.activity.window.decorView.height } }
    }

    @Test @Config(qualifiers = "w800dp") // a wide screen, where the closed card keeps its 420dp
    fun staffReplyDeletionReadAndCloseArriveLive() {
        val id = app.chatWithTicket("Account", "Locked out")
        staff("/stub/tickets/$id/reply", JSONObject().put("text", "Try again").put("nickname", "Anna"))
        app.see("Try again")
        // The test expects the staff bubble to carry the "Operator" label.
        app.see("Operator")
        // Index 1 is the staff reply, right after the opening message.
        val msg = messages(id).getJSONObject(1).getString("_id")
        staff("/stub/messages/$msg/delete")
        app.waitUntil(10_000) { app.onAllNodesWithText("Try again").fetchSemanticsNodes().isEmpty() }
        staff("/stub/tickets/$id/close")
        app.see("This ticket is closed")
        app.see("Go back")
        // On this 800 dp screen the closed-ticket button must stay within 420 dp.
        assertTrue(app.onNodeWithText("Go back").getBoundsInRoot().width <= 420.dp)
    }

    // ── helpers ──
    private fun staff(path: String, body: JSONObject = JSONObject()) = StubServer.call("POST", path, body)
    private fun state() = JSONObject(StubServer.call("GET", "/stub/state"))
    /**
     * Throws NoSuchElementException when no ticket in the state has this _id.
     */
    private fun ticket(id: String): JSONObject {
        val all = state().getJSONArray("tickets")
        return (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("_id") == id }
    }
    private fun messages(id: String): JSONArray = ticket(id).getJSONArray("messages")
}

/** Signs a new account in, creates a ticket with its token and opens the chat by deep link (the new-ticket sheet has its own test); returns its id. */
fun AndroidComposeTestRule<*, *>.chatWithTicket(subject: String, text: String): String {
    // Goes through sign-in, creates the ticket, opens it by deep link and waits for the opening
    // text before returning the id.
    signIn()
    val id = createTicket(text, subject)
    openByDeepLink(id)
    see(text)
    return id
}

/** Delivers `evvitra-support://chat/<id>` to the running activity, as the system does for a tapped link. */
fun AndroidComposeTestRule<*, *>.openByDeepLink(id: String) {
    // onNewIntent is delivered on the UI thread to the activity that is already running, so no new
    // activity is started.
    runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            activity, Intent(Intent.ACTION_VIEW, Uri.parse("evvitra-support://chat/$id")))
    }
    // "Online" on screen is taken as the sign that the chat has opened.
    see("Online")
}
/**
 * Types the text, taps Send and waits for idle; the callers check the server's state afterwards.
 */
fun AndroidComposeTestRule<*, *>.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
    waitForIdle()
}

/** Waits for [text] on screen; prints the screen's semantics on a timeout. */
fun AndroidComposeTestRule<*, *>.see(text: String, timeoutMs: Long = 15_000) =
    runCatching { waitForText(text, timeoutMs) }.getOrElse {
        // Prints the whole semantics tree, then the server's presence and each event name joined
        // with its rooms, and rethrows the original failure.
        println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        val st = JSONObject(StubServer.call("GET", "/stub/state"))
        println("PRESENCE " + st.get("presence")); println("EVENTS " + st.getJSONArray("events").let { e -> (0 until e.length()).map { e.getJSONObject(it).let { x -> x.getString("event") + x.get("rooms") } } })
        throw it
    }
