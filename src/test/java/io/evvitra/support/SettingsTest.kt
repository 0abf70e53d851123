/*
 * Drives the Settings screen of a signed-in user: its overview rows, the theme and wallpaper
 * pickers, a legal link, the language switch and logout. The tests check each effect where it
 * lands: the theme in the app graph's themeManager, the started VIEW intent in the application's
 * shadow, and revocation and push tokens in the stub server's state. registerPushOnStub posts a
 * token the way the device would, so the overview shows push as on and logout has a token to
 * remove. waitForTextOrDump prints the semantics trees when an expected text never appears.
 */
package io.evvitra.support

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.core.designsystem.ThemeMode
import io.evvitra.support.host.AppLocalesStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings overview and its pickers, legal links, logout. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    /**
     * Read through the activity on each use, so it follows the current activity after a recreate.
     */
    private val graph get() = app.activity.graph

    private fun openSettings() {
        app.onNodeWithText("Settings").performClick()
        app.waitForText("Version")
    }

    /** The app's push token as the device would post it, sent with the session's access token. */
    private fun registerPushOnStub() {
        val conn = URL(StubServer.baseUrl + "/api/push/register-token").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Authorization", "Bearer ${graph.session.token.value}")
        val body = JSONObject().put("token", "fcm-test").put("deviceId", graph.session.installationId())
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // A 200 shows the stub accepted the token for this installation before the screen loads.
        assertEquals(200, conn.responseCode)
    }

    private fun stubState() = JSONObject(StubServer.call("GET", "/stub/state"))

    @Test fun overviewThemeWallpaperAndLegalLinks() {
        val email = app.signIn()
        registerPushOnStub()
        openSettings()
        app.waitForText(email)
        // On reflects the token registered just above.
        app.waitForText("On")
        app.onNodeWithText("1.4.1").assertExists()

        app.onNodeWithText("Theme").performClick()
        app.onNodeWithText("Dark").performClick()
        assertEquals(ThemeMode.DARK, graph.themeManager.mode)

        app.onNodeWithText("Chat wallpaper").performClick()
        app.onNodeWithText("Grid").performClick()
        app.onNodeWithContentDescriptionBack()
        // After going back, the overview shows Grid as the chosen wallpaper.
        app.waitForTextOrDump("Grid")

        val host = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Earlier starts are cleared so that nextStartedActivity below is the one the link caused.
        host.clearNextStartedActivities()
        // Scrolled past it, so that the row sits above the floating tab bar.
        app.onAllNodesWithText("Delete account")[0].performScrollTo()
        app.onNodeWithText("Privacy Policy").performClick()
        val intent = host.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://tickets.vendor.example/legal/privacy", intent.dataString)
    }

    @Test fun languageSwitchChangesTheAppsTexts() {
        app.signIn()
        openSettings()
        app.onNodeWithText("Language").performClick()
        app.onNodeWithText("Русский").performClick()
        // AppLocalesStandIn.deliver hands the locale change to the scenario, after which the texts
        // come back in Russian.
        AppLocalesStandIn.deliver(app.activityRule.scenario)
        app.waitForTextOrDump("Язык интерфейса")
    }

    @Test fun logoutRevokesDeregistersAndReturnsToEmail() {
        app.signIn()
        registerPushOnStub()
        val installation = graph.session.installationId()
        openSettings()
        app.onNodeWithText("Log out").performScrollTo().performClick()
        app.waitForText("Log out?")
        // The second Log out node confirms in the dialog that the first one opened.
        app.onAllNodesWithText("Log out")[1].performClick()
        app.waitForTextOrDump("Sign in with email")
        val state = stubState()
        val inst = (0 until state.getJSONArray("installations").length())
            .map { state.getJSONArray("installations").getJSONObject(it) }.first { it.getString("id") == installation }
        assertTrue(inst.getBoolean("revoked"))
        // Logout revokes this installation on the stub and leaves no push token under its id.
        assertEquals(0, state.getJSONArray("pushTokens").let { a -> (0 until a.length()).count { a.getJSONObject(it).getString("deviceId") == installation } })
    }
}

private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onNodeWithContentDescriptionBack() =
    onNode(androidx.compose.ui.test.hasContentDescription("Back")).performClick()

/**
 * On any failure, a timeout included, prints each root's semantics tree and rethrows, so the test
 * still fails with the original error.
 */
fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.waitForTextOrDump(text: String, timeoutMs: Long = 15_000) = try {
    waitForText(text, timeoutMs)
} catch (e: Throwable) {
    val roots = onAllNodes(androidx.compose.ui.test.isRoot())
    println("TREE for '$text':\n" + (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() })
    throw e
}
