package io.evvitra.support

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.evvitra.support.core.models.ConnectionStatus
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.Assert.assertNotEquals

/** The running app's graph (the same singletons the screens use). */
val AndroidComposeTestRule<*, *>.graph: AppGraph get() = (activity as MainActivity).graph

/** Calls the stub's API as the signed-in user, with the app's own token. */
fun AndroidComposeTestRule<*, *>.api(method: String, path: String, body: JSONObject? = null): String {
    val conn = URL(StubServer.baseUrl + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("Authorization", "Bearer ${graph.session.token.value}")
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return conn.inputStream.bufferedReader().readText()
}

/** Opens a ticket for the signed-in user (the other side of the chat the links open). */
fun AndroidComposeTestRule<*, *>.createTicket(message: String, issue: String = "Printer"): String =
    JSONObject(api("POST", "/api/tickets/create", JSONObject().put("issue", issue).put("message", message)))
        .getJSONObject("ticket").getString("_id")


fun AndroidComposeTestRule<*, *>.openTab(title: String) =
    onNode(hasContentDescription(title, substring = true) and hasClickAction()).performClick()

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    private fun notify(email: String, title: String, ago: Long = 0, ticketId: String? = null) =
        JSONObject(StubServer.call("POST", "/stub/notify", JSONObject().put("email", email).put("title", title)
            .put("body", "$title body").put("createdAt", Instant.now().minusSeconds(ago).toString())
            .apply { if (ticketId != null) put("ticketId", ticketId) })).getString("id")

    /** The stub's read flags, title → isRead. */
    private fun readFlags(): Map<String, Boolean> = JSONArray(app.api("GET", "/api/push/notifications")).let { a ->
        (0 until a.length()).associate { a.getJSONObject(it).getString("title") to a.getJSONObject(it).getBoolean("isRead") }
    }

    /** A row's tap target is its leading icon (the texts are selectable). */
    private fun tapRow(title: String) =
        app.onNode(hasClickAction() and hasAnyAncestor(hasContentDescription("$title. ", substring = true))).performClick()

    @Test fun tabGroupsByDayMarksReadReadsAllAndUpdatesLive() {
        val email = app.signIn()
        val ticketId = app.createTicket("Printer is broken")
        app.openTab("Notifications")
        app.waitForText("No notifications yet")
        // The list's own loads (sign-in, resume, socket connect) end first, with the socket up for
        // the live rows.
        app.waitUntil(15_000) { app.onAllNodesWithText("No notifications yet").fetchSemanticsNodes().isNotEmpty() && app.activity.graph.socket.status.value == ConnectionStatus.Connected }
        Thread.sleep(500); app.waitForIdle()
        notify(email, "Old news", ago = 5 * 86_400)
        notify(email, "Yesterday news", ago = 86_400)
        notify(email, "Reply in your ticket", ticketId = ticketId)
        app.waitForText("Reply in your ticket")
        listOf("TODAY", "YESTERDAY", "EARLIER", "Old news", "Yesterday news").forEach { app.waitForText(it) }
        app.onNodeWithContentDescription("Notifications, 3 unread").assertExists()
        // An unread row's 2dp leading bar runs the row's height (the list gives the row none).
        val row = app.onNode(hasContentDescription("Reply in your ticket. ", substring = true)).fetchSemanticsNode().boundsInWindow
        val shot = app.screenshot()
        fun at(dp: Float) = shot.getPixel((row.left + dp * app.density.density).toInt(), row.center.y.toInt())
        assertNotEquals(at(8f), at(1.5f)) // 1.5dp in: the bar, past the 1dp border; 8dp in: the wash

        tapRow("Yesterday news")
        app.waitUntil(5_000) { readFlags()["Yesterday news"] == true }
        assertEquals(false, readFlags()["Old news"])
        app.onNodeWithText("Old news").assertExists() // no ticket: stays on the tab
        app.onNodeWithContentDescription("Mark all as read").performClick()
        app.waitUntil(5_000) { readFlags().values.all { it } }
        app.onNodeWithContentDescription("Notifications, 3 unread").assertDoesNotExist()

        tapRow("Reply in your ticket")
        app.waitForText("Printer is broken")
        // System back: the chat, then the tab; the bar then marks the tickets tab again.
        repeat(2) { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }; app.waitForIdle() }
        app.waitUntil(5_000) { app.onAllNodes(hasContentDescription("Tickets", substring = true) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }
}

