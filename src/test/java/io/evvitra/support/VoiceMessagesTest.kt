/*
 * Exercises voice messages in a ticket chat through the UI, with the MicStandIn shadow from
 * @Config in place of the microphone. Tests grant RECORD_AUDIO through Robolectric, set the stub's
 * voice config, failures, staff voice replies and transcripts, then check the screen and the
 * messages in /stub/state. Time moves on two clocks: pass sleeps the real thread for the recorder
 * and advances the main looper for timers, then waits for Compose to idle. Nodes that appear more
 * than once are told apart by their vertical position through byTop and top.
 */
package io.evvitra.support

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.host.MicStandIn
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Voice messages in the chat (record / send / play, transcripts), run from the start against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicStandIn::class])
class VoiceMessagesTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    /**
     * The 2-second limit is set before the chat opens, so the recorder gets it from the start.
     */
    @Test fun widgetConfigLimitWarnsAtOnceAndStopsTheRecordingAtIt() {
        grantMic()
        voiceConfig(true, 2)
        // The finally restores 120 s, since the stub server is shared by every test in the JVM.
        try {
            app.openVoiceChat()
            app.tapDesc("Record a voice message")
            // With a 2 s limit, less than 10 s is left the moment recording starts, so the warning
            // shows at once.
            app.waitForText("Recording time almost up") // under 10 s left from the start
            // 2.3 s passes the 2 s limit, so the recording stops by itself into a preview showing
            // "0:02".
            app.pass(2_300)
            app.waitForDesc("Send voice message")
            app.waitForText("0:02")
        } finally { voiceConfig(true, 120) }
    }

    @Test fun recordAsksForTheMicThenShowsTimeCancelsAndPreviews() {
        app.openVoiceChat()
        app.tapDesc("Record a voice message")
        // Robolectric records the permission request; answering it as denied leads to the
        // no-access message.
        app.activityRule.scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions.single())
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        app.waitForText("No access to the microphone")
        app.onNodeWithText("Open Settings").performClick()
        // "Open Settings" must start the app details settings screen, read from the shadow's next
        // started activity.
        app.activityRule.scenario.onActivity { a ->
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        }
        grantMic()
        app.tapDesc("Record a voice message")
        app.waitForDesc("Stop recording")
        // 1.2 s of recording shows as whole seconds: 1200 ms reads "0:01".
        app.pass(1_200)
        app.waitForText("0:01")
        app.tapDesc("Cancel recording")
        app.waitForDesc("Record a voice message")
        app.record(1_500)
        app.waitForDesc("Delete recording")
        app.tapDesc("Play")
        app.waitForDesc("Pause")
        app.tapDesc("Delete recording")
        app.waitForDesc("Record a voice message")
    }

    @Test fun sendUploadsTheVoiceThenSendsPathDurationAndWaveform() {
        grantMic()
        val id = app.openVoiceChat()
        // A failed upload removes the optimistic bubble and says so.
        StubServer.call("POST", "/stub/fail", JSONObject().put("path", "/api/tickets/voice-upload").put("status", 500))
        try {
            app.record(1_200)
            app.tapDesc("Send voice message")
            app.waitForText("Couldn't send the voice message")
        } finally { StubServer.call("POST", "/stub/fail", JSONObject().put("path", "/api/tickets/voice-upload")) }
        // The failed 1.2 s recording would show "0:01"; none may remain on screen.
        assertEquals(0, app.count(hasText("0:01")))
        app.record(2_200)
        app.tapDesc("Send voice message")
        // Two messages in all: the one the ticket opened with and the voice message.
        app.waitUntil(15_000) { messages(id).length() == 2 }
        val voice = messages(id).getJSONObject(1).getJSONObject("voice")
        assertTrue(voice.getString("url").startsWith("/uploads/"))
        // A 2.2 s recording; 2000 to 4000 ms leaves room for timing slack.
        assertTrue(voice.getInt("durationMs") in 2_000..4_000)
        assertTrue(voice.getJSONArray("waveform").length() > 0)
        app.waitForDesc("Show transcript") // the server's copy replaced the optimistic bubble
        app.waitForText("0:02")
    }

    @Test fun voiceBubblesPlayOneAtATimePauseSeekAndSwitchRate() {
        val id = app.openVoiceChat()
        // Two staff voice messages of 8 s and 4 s, shown as "0:08" and "0:04".
        staffVoice(id, 8_000); staffVoice(id, 4_000)
        app.waitForText("0:08"); app.waitForText("0:04")
        // Starts the topmost Play button.
        app.byTop(hasContentDescription("Play"), 0).performClick()
        app.waitForDesc("Pause")
        // While the first plays only one Play button is left, so this starts the second; only one
        // bubble may play at a time.
        app.onNodeWithContentDescription("Play").performClick() // the second one takes over
        app.waitUntil(5_000) { app.count(hasContentDescription("Pause")) == 1 && app.count(hasContentDescription("Play")) == 1 }
        // The Pause button sits below the Play button, so the lower bubble is the one playing.
        assertTrue(app.top(hasContentDescription("Pause")) > app.top(hasContentDescription("Play")))
        app.tapDesc("Pause")
        app.waitUntil(5_000) { app.count(hasContentDescription("Play")) == 2 }
        // Tapping the middle of the topmost position bar seeks to half: 8 s becomes 4 s, so "0:08"
        // disappears and "0:04" shows.
        app.byTop(hasContentDescription("Playback position"), 0).performTouchInput { click(center) }
        app.waitUntil(5_000) { app.count(hasText("0:08")) == 0 } // at half of 8 s
        app.waitForText("0:04")
        // The rate label steps ×1 → ×1.5 → ×2 → ×1; after a full turn both bubbles read ×1 again.
        app.byTop(hasText("×1"), 0).performClick()
        app.waitForText("×1.5")
        app.onNodeWithText("×1.5").performClick()
        app.waitForText("×2")
        app.onNodeWithText("×2").performClick()
        app.waitUntil(5_000) { app.count(hasText("×1")) == 2 }
    }

    @Test fun transcriptIsRequestedShownHiddenAndFailedShowsItsMessage() {
        val id = app.openVoiceChat()
        // The returned message id is what the stub's transcript call needs.
        val first = staffVoice(id, 3_000)
        app.waitForDesc("Show transcript")
        app.tapDesc("Show transcript")
        app.waitForText("Transcribing…")
        StubServer.call("POST", "/stub/transcript", JSONObject().put("messageId", first).put("text", "Hello from support"))
        app.waitForText("Hello from support")
        app.tapDesc("Hide transcript")
        // After hiding, showing again brings the text back with no further stub call.
        app.waitUntil(5_000) { app.count(hasText("Hello from support")) == 0 }
        app.tapDesc("Show transcript")
        app.waitForText("Hello from support")
        app.tapDesc("Hide transcript")
        val second = staffVoice(id, 3_000)
        app.waitUntil(10_000) { app.count(hasContentDescription("Show transcript")) == 2 }
        // Index 1 from the top is the lower "Show transcript" button, the second message's.
        app.byTop(hasContentDescription("Show transcript"), 1).performClick()
        app.waitForText("Transcribing…")
        // A transcript posted with status "failed" must show the failure message.
        StubServer.call("POST", "/stub/transcript", JSONObject().put("messageId", second).put("status", "failed"))
        app.waitForText("Couldn't transcribe")
    }
}

/**
 * Grants RECORD_AUDIO on the application's shadow, so recording starts without asking for the
 * permission.
 */
fun grantMic() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)

/**
 * Sets the voice config the stub hands to the app: whether voice is on for mobile, and its limit
 * in seconds.
 */
fun voiceConfig(mobile: Boolean, maxDurationSec: Int) {
    StubServer.call("POST", "/stub/voice-config", JSONObject().put("mobile", mobile).put("maxDurationSec", maxDurationSec))
}

/** Signs in and opens a new ticket's chat, waiting for its mic (the voice config comes apart); returns its id. */
fun AndroidComposeTestRule<*, *>.openVoiceChat(): String =
    chatWithTicket("Printer", "Listen please").also { waitForDesc("Record a voice message") }

/**
 * Turns a JSONArray into a list of its objects, in index order.
 */
private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/**
 * Reads the ticket's messages from the stub state; first throws NoSuchElementException if no
 * ticket has that id.
 */
fun messages(ticketId: String): JSONArray = JSONObject(StubServer.call("GET", "/stub/state")).getJSONArray("tickets")
    .objects().first { it.getString("_id") == ticketId }.getJSONArray("messages")

/** A staff voice message whose .m4a lasts [ms]; returns its id. */
fun staffVoice(ticketId: String, ms: Int): String = JSONObject(StubServer.call("POST", "/stub/tickets/$ticketId/reply",
    JSONObject().put("voice", JSONObject().put("base64", Base64.encodeToString(MicStandIn.m4a(ms), Base64.NO_WRAP))
        .put("durationMs", ms).put("waveform", JSONArray(List(40) { 10 + it * 2 }))))).getString("_id")

/** Lets [ms] pass on the wall clock (the recorder's) and on the host's main-looper clock. */
fun AndroidComposeTestRule<*, *>.pass(ms: Long) {
    // The real sleep lets the recorder's wall-clock time run; the recorder does not follow the
    // looper clock.
    Thread.sleep(ms)
    // Advances the main looper's clock by the same amount, running timers that fall due in it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // Lets Compose settle after those timers before the caller checks the screen.
    waitForIdle()
}

/**
 * Records for ms, then stops, and waits for the preview's send button.
 */
fun AndroidComposeTestRule<*, *>.record(ms: Long) {
    tapDesc("Record a voice message")
    waitForDesc("Stop recording")
    pass(ms)
    tapDesc("Stop recording")
    waitForDesc("Send voice message")
}

/**
 * Waits for idle after the click, so the next lookup sees the screen it caused.
 */
fun AndroidComposeTestRule<*, *>.tapDesc(desc: String) { onNodeWithContentDescription(desc).performClick(); waitForIdle() }
/**
 * Waits up to 15 s for at least one node with that content description.
 */
fun AndroidComposeTestRule<*, *>.waitForDesc(desc: String) = waitUntil(15_000) { count(hasContentDescription(desc)) > 0 }
/**
 * Counts matching nodes without failing when there are none.
 */
fun AndroidComposeTestRule<*, *>.count(m: androidx.compose.ui.test.SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().size
/**
 * Top edges of all matching nodes in root coordinates, in ascending order.
 */
fun AndroidComposeTestRule<*, *>.tops(m: androidx.compose.ui.test.SemanticsMatcher) =
    onAllNodes(m).fetchSemanticsNodes().map { it.boundsInRoot.top }.sorted()
/**
 * single throws unless exactly one node matches.
 */
fun AndroidComposeTestRule<*, *>.top(m: androidx.compose.ui.test.SemanticsMatcher) = tops(m).single()

/** The [i]-th node matching [m], counted from the top of the screen. */
fun AndroidComposeTestRule<*, *>.byTop(m: androidx.compose.ui.test.SemanticsMatcher, i: Int): SemanticsNodeInteraction {
    // One fetch gives both the positions and the indices, so both come from the same snapshot.
    val nodes = onAllNodes(m).fetchSemanticsNodes()
    // Sorts node indices by top edge and takes the i-th. Example: tops [300, 120] sort to indices
    // [1, 0], so i = 0 gives node 1.
    return onAllNodes(m)[nodes.indices.sortedBy { nodes[it].boundsInRoot.top }[i]]
}
