/*
 * Drives the signed-in app through the real screens while steering the stub server: tickets, live
 * replies, unread badges, the new-ticket sheet and the archive. Each test signs in first, then
 * changes server state through StubServer's /stub endpoints (staff replies, injected failures,
 * forced logout, dropped sockets, purchase status) and waits until the screen shows the result.
 * The private helpers at the bottom read the stub's /stub/state snapshot to find a user's active
 * ticket and build the JSON bodies the stub takes. Every test body runs inside debug, which dumps
 * the semantics tree and stub state before rethrowing a failure.
 */
package io.evvitra.support

import android.content.ClipboardManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.core.models.ConnectionStatus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Socket follows the token, tickets list, new ticket, archive. */
@RunWith(RobolectricTestRunner::class)
class TicketsTest {
    /**
     * The same rule instance goes into hostChain and into the test bodies; the chain puts HostRule
     * outside it, so the API base URL property is set before MainActivity launches.
     */
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun socketFollowsTokenAndLogoutResetsStores() = debug {
        val email = app.signIn()
        // Waits for Connected before creating the ticket, so the staff reply below can only reach
        // the list through the socket and not through a later fetch.
        app.waitUntil(15_000) { app.activity.graph.socket.status.value == ConnectionStatus.Connected }
        app.createOtherTicket("Socket ticket", "Hello")
        // Staff reply reaches the list live: the socket authenticated and joined the ticket's room.
        staffReply(email, "Live over the socket")
        app.waitForText("Support: Live over the socket")
        // Logged out (here by the server): the token goes, the socket disconnects, the stores reset.
        StubServer.call("POST", "/stub/force-logout", JSONObject().put("email", email))
        // "Get code" is the e-mail screen's button, so seeing it shows the app fell back to
        // sign-in after the server-side logout.
        app.waitForText("Get code")
        // The graph is read only after the sign-in screen shows, so the asserts see the state left
        // after the logout has been handled.
        val graph = app.activity.graph
        assertEquals(ConnectionStatus.Disconnected, graph.socket.status.value)
        assertTrue(graph.ticketsStore.tickets.value.isEmpty())
        assertEquals(0, graph.ticketsStore.totalUnread.value)
    }

    @Test fun ticketsListShowsLiveRepliesUnreadCopyRefreshAndRetry() = debug {
        // Makes the stub answer /api/tickets/my with 500. The same call without a status lifts it
        // in the finally, so Retry and later tests get normal answers even if signIn or the wait
        // throws.
        StubServer.call("POST", "/stub/fail", JSONObject().put("path", "/api/tickets/my").put("status", 500))
        val email = try { app.signIn().also { app.waitForText("Couldn't load tickets") } }
            finally { StubServer.call("POST", "/stub/fail", JSONObject().put("path", "/api/tickets/my")) }
        // With the failure lifted, Retry loads an empty list for this new account, hence "No
        // tickets yet".
        app.onNodeWithText("Retry").performClick()
        app.waitForText("No tickets yet")
        app.createOtherTicket("Printer jams", "It jams")
        app.waitForText("Printer jams")
        app.onNodeWithText("It jams").assertExists()
        staffReply(email, "On it")
        app.waitForText("Support: On it")
        // The tab's content description carries the unread count; one staff reply gives "Tickets,
        // 1 unread".
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Tickets, 1 unread")).fetchSemanticsNodes().isNotEmpty() }
        // A reply with only images and no text: the list preview reads "Support: 1 photo" and the
        // unread count rises from 1 to 2.
        StubServer.call("POST", "/stub/tickets/${activeTicket(email)}/reply", JSONObject().put("images", JSONArray().put("/uploads/x.jpg")))
        app.waitForText("Support: 1 photo")
        // The ticket row must hold both its subject and the unread count 2.
        app.onNode(hasText("Printer jams") and hasText("2")).assertExists()
        app.onNode(hasContentDescription("Tickets, 2 unread")).assertExists()
        // Copy id: clipboard holds the full id, toast confirms.
        app.onNodeWithContentDescription("Copy ticket number").performClick()
        app.waitForText("Ticket number copied")
        // The clipboard must hold the same id the stub has as the user's active ticket, not a
        // shortened form.
        val clip = ApplicationProvider.getApplicationContext<SupportApp>().getSystemService(ClipboardManager::class.java)
        assertEquals(activeTicket(email), clip!!.primaryClip!!.getItemAt(0).text.toString())
        // Read on another device: messagesRead clears the count live.
        app.api("POST", "/api/tickets/${activeTicket(email)}/read", JSONObject())
        // Waiting for the 2-unread description to go, then asserting no "Tickets … unread"
        // description remains, shows the badge was removed rather than given another count.
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Tickets, 2 unread")).fetchSemanticsNodes().isEmpty() }
        app.onNode(hasContentDescription("Tickets", substring = true) and hasContentDescription("unread", substring = true)).assertDoesNotExist()
        // The server drops the socket: the bar says so, a reply is not live, pull to refresh fetches it.
        StubServer.call("POST", "/stub/disconnect", JSONObject().put("email", email))
        // The connection bar shows "Offline" once the stub drops this user's socket, so the next
        // reply is not delivered live.
        app.waitForText("Offline")
        staffReply(email, "Sent while offline")
        // A 600 px downward swipe starting at the row's top triggers pull to refresh; the row with
        // the photo preview is used because its text is unique on screen.
        app.onNode(hasText("Support: 1 photo")).performTouchInput { swipeDown(startY = top, endY = top + 600f) }
        app.waitForText("Support: Sent while offline")
    }

    /**
     * A fresh e-mail lets the purchases be set on the stub before that account signs in.
     */
    @Test fun newTicketPicksSearchedPurchaseAndFallsBackToOtherOnPurchaseError() = debug {
        val email = "buyer${System.nanoTime()}@example.com"
        // Two purchases, one without an offer label, so the picker and search have more than one
        // entry.
        setPurchases(email, "ok", purchase("ord-1001", "Pro plan", "Yearly"), purchase("ord-2002", "Mug", null))
        app.signIn(email)
        app.onNodeWithContentDescription("New ticket").performClick()
        app.waitForText("Choose a purchase")
        // Sending with nothing chosen must be refused with the choose-a-purchase message.
        app.onNodeWithText("Send").performScrollTo().performClick()
        app.waitForText("Choose a purchase or \"Other\"")
        app.onNodeWithText("Choose a purchase").performClick()
        app.onNode(hasSetTextAction() and hasContentDescription("Search purchases")).performTextInput("mug")
        // Searching "mug" must filter "Pro plan" out of the list before "Mug" is tapped.
        app.waitUntil(5_000) { app.onAllNodesWithText("Pro plan").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Mug").performClick()
        app.onNodeWithText("Send").performScrollTo().performClick()
        // A purchase is chosen but the required fields are still empty, so Send is refused again.
        app.waitForText("Fill in the required fields")
        // The purchases go away on the server before sending: PURCHASES_UNLINKED → "Other" with the product as subject.
        setPurchases(email, "unlinked")
        // Fills the first text field on the sheet; the other required field is filled from the
        // product once the sheet switches to "Other".
        app.onAllNodes(hasSetTextAction())[0].performTextInput("Broken handle")
        app.onNodeWithText("Send").performScrollTo().performClick()
        app.waitForText("No purchases are linked to this account")
        // After the unlinked error the sheet shows the "Other" form: a Subject field already
        // holding the product name "Mug".
        app.onNodeWithText("Subject").assertExists()
        app.onNode(hasSetTextAction() and hasText("Mug")).assertExists()
        // Sent as "Other": the new chat opens; back on the list the gate refuses a second ticket.
        app.onNodeWithText("Send").performScrollTo().performClick()
        app.waitForText("Message")
        // Checks on the server that the user's active ticket was stored with "Mug" as its issue.
        val tickets = JSONObject(StubServer.call("GET", "/stub/state")).getJSONArray("tickets")
        assertTrue((0 until tickets.length()).map { tickets.getJSONObject(it) }.any { it.getString("_id") == activeTicket(email) && it.getString("issue") == "Mug" })
        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Mug")
        app.onNodeWithContentDescription("New ticket").performClick()
        // While the ticket is open the new-ticket action shows the gate message and no form, hence
        // no "Subject" node.
        app.waitForText("You already have an open ticket")
        app.onNodeWithText("Subject").assertDoesNotExist()
    }

    @Test fun archiveListsClosedTicketsHidesLocallyAndCopiesId() = debug {
        val email = app.signIn()
        app.createOtherTicket("Old question", "Answer me")
        val id = activeTicket(email)
        // Closing on the stub takes the ticket out of the active list, which shows "No tickets
        // yet".
        StubServer.call("POST", "/stub/tickets/$id/close")
        app.waitForText("No tickets yet")
        app.onNodeWithContentDescription("History").performClick()
        app.waitForText("Old question")
        // Substring match on "Closed " finds the row's closed label together with its value.
        app.onNodeWithText("Closed ", substring = true).assertExists()
        app.onNodeWithContentDescription("Copy ticket number").performClick()
        app.waitForText("Ticket number copied")
        // Swiping the row left reveals Delete; deleting hides it locally, leaving "No closed
        // tickets".
        app.onNodeWithText("Old question").performTouchInput { swipeLeft() }
        app.onNodeWithText("Delete").performClick()
        app.waitForText("No closed tickets")
        // Kept across restarts: the hidden id is stored where a new ActivityViewModel reads it.
        val prefs = app.activity.getSharedPreferences("app_preferences", 0)
        // With one hidden ticket the stored preference equals that ticket's id.
        assertEquals(id, prefs.getString("pref_activity_hidden", null))
        // With the ticket closed the gate lifts: the new-ticket sheet opens.
        app.onNodeWithContentDescription("New ticket").performClick()
        // The ticket is closed, so the sheet opens; a new account with no purchases set gets the
        // unlinked message.
        app.waitForText("No purchases are linked")
    }

    @Test fun purchaseStatusUnlinkedAndUnavailableOfferOther() = debug {
        val email = app.signIn()
        app.onNodeWithContentDescription("New ticket").performClick()
        // A newly signed-in account has no purchases set on the stub, so the sheet offers "Other"
        // with its Subject field.
        app.waitForText("No purchases are linked to this account. Choose \"Other\".")
        app.onNodeWithText("Subject").assertExists()
        setPurchases(email, "unavailable")
        // The status changes while the sheet is open; closing it and opening it again is what
        // makes the app ask again and show the unavailable message.
        androidx.test.espresso.Espresso.pressBack()
        app.waitUntil(5_000) { app.onAllNodesWithText("Subject").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithContentDescription("New ticket").performClick()
        app.waitForText("The purchase list is unavailable right now")
    }

    /**
     * Catches any Throwable, prints the whole semantics tree (depth Int.MAX_VALUE) and the first
     * 3000 characters of the stub state, then rethrows the original. runCatching keeps a failing
     * dump from hiding that error.
     */
    private fun debug(body: () -> Unit) = try { body() } catch (e: Throwable) {
        runCatching { System.err.println("TREE " + app.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) + "\nSTATE " + StubServer.call("GET", "/stub/state").take(3000)) }.onFailure { System.err.println("TREE failed $it") }
        throw e
    }
}

/**
 * Posts a text reply on the user's active ticket, as support would.
 */
private fun staffReply(email: String, text: String) =
    StubServer.call("POST", "/stub/tickets/${activeTicket(email)}/reply", JSONObject().put("text", text))

/**
 * Finds the user by e-mail in the stub state; first throws NoSuchElementException if no user has
 * that e-mail.
 */
private fun activeTicket(email: String): String {
    val users = JSONObject(StubServer.call("GET", "/stub/state")).getJSONArray("users")
    return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("email") == email }.getString("activeTicket")
}

/**
 * org.json's put with a null value stores no key, so a purchase built with offer null has no
 * offerLabel field.
 */
private fun purchase(id: String, name: String, offer: String?) =
    JSONObject().put("id", id).put("productName", name).put("offerLabel", offer).put("createdAt", "2024-03-05T10:00:00Z")

/**
 * Sets the user's purchase status and list on the stub; with no purchases passed, an empty array
 * is sent, as for "unlinked" and "unavailable".
 */
private fun setPurchases(email: String, status: String, vararg purchases: JSONObject) =
    StubServer.call("POST", "/stub/purchases", JSONObject().put("email", email).put("status", status).put("purchases", JSONArray(purchases.toList())))

/**
 * A ticket made on the server with the app's own token (the sheet's own path is the new-ticket
 * test); the app refreshes its list when it comes back to the foreground.
 */
private fun AndroidComposeTestRule<*, *>.createOtherTicket(subject: String, message: String) {
    // Settles the screen first so a prompt that is about to show is counted before dismissal.
    waitForIdle()
    // Dismisses the "Not now" prompt when one is showing, so it does not cover the list.
    onAllNodesWithText("Not now").fetchSemanticsNodes().forEach { _ -> onNodeWithText("Not now").performClick() }
    createTicket(message, subject)
    (this as AndroidComposeTestRule<androidx.test.ext.junit.rules.ActivityScenarioRule<*>, *>).activityRule.scenario
        .moveToState(androidx.lifecycle.Lifecycle.State.STARTED).moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
    // The STARTED then RESUMED move above stands for a return to the foreground, which makes the
    // app reload its list; waiting for the subject shows the new ticket arrived.
    waitForText(subject)
}
