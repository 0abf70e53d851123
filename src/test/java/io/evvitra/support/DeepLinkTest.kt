/*
 * Checks how MainActivity handles links, both one that launches it cold and one delivered to the
 * running activity as a new intent. LinkStart builds a compose rule whose scenario starts
 * MainActivity with a notifications link as its intent data. DeepLinkColdStartTest uses that rule,
 * while DeepLinkTest uses appRule and hands intents over through callActivityOnNewIntent. Each
 * test wraps its rule with hostChain, and the runner applies the result through the chain field.
 */
package io.evvitra.support

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A cold start by a link: MainActivity launched with [uri] as its intent's data. */
class LinkStart {
    /**
     * The trailing lambda is how the rule reaches the activity: it captures it inside onActivity,
     * and a!! throws if the scenario holds none.
     */
    val app = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("evvitra-support://notifications"))
                .setClassName("io.evvitra.support", MainActivity::class.java.name),
        ),
    ) { rule -> var a: MainActivity? = null; rule.scenario.onActivity { a = it }; a!! }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkColdStartTest {
    private val app = LinkStart().app
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun linkOnColdStartWaitsForSignInThenOpensNotifications() {
        // The link is already gone from the activity's intent before sign-in, yet the
        // notifications screen still opens once signed in.
        assertEquals(null, app.activity.intent.data)
        app.signIn()
        app.waitForText("No notifications yet")
    }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    private fun deliver(intent: Intent) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent)

    @Test fun ticketIdExtraOpensChatAndUnknownLinkIsLeftAlone() {
        app.signIn()
        val ticketId = app.createTicket("Printer is broken")
        deliver(Intent().putExtra("ticketId", ticketId))
        app.waitForText("Printer is broken")

        val unknown = Intent(Intent.ACTION_VIEW, Uri.parse("evvitra-support://elsewhere/1"))
        deliver(unknown)
        assertEquals("evvitra-support://elsewhere/1", unknown.data.toString())
        // An unknown link keeps its data and leaves no pending route behind.
        assertEquals(null, app.graph.push.pendingRoute.value)
    }
}
