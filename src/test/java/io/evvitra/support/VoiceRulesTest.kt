/*
 * Checks VoiceRecorderController and VoiceConfigProvider directly, without the UI. The recorder
 * test moves real time with Thread.sleep and the main looper's clock together, then reads phase,
 * flags and the draft after each step. The config test runs a JDK HttpServer on a free local port
 * with one canned answer per path prefix and builds a fresh provider per case, so no case sees
 * another's cached result.
 */
package io.evvitra.support

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import io.evvitra.support.core.network.ApiConfig
import io.evvitra.support.core.network.VoiceConfig
import io.evvitra.support.core.network.VoiceConfigProvider
import io.evvitra.support.feature.chat.VoiceRecorderController
import io.evvitra.support.feature.chat.VoiceRecorderPhase
import io.evvitra.support.host.MicStandIn
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules voice messages rest on: the recorder's limits and the voice config's defaults. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicStandIn::class])
class VoiceRulesTest {
    /**
     * Same two-clock step as the UI tests' pass, minus waitForIdle, since no Compose rule runs
     * here.
     */
    private fun pass(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test fun recorderRefusesUnderOneSecondAndStopsAtTheMaximumIntoAPreview() {
        grantMic()
        val recorder = VoiceRecorderController(ApplicationProvider.getApplicationContext())
        val dir = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "voice")
        // 300 ms is under the one-second minimum, so stop returns to IDLE, sets tooShort and
        // deletes the take. listFiles!! needs the voice directory to exist once recording has
        // started.
        recorder.start()
        assertEquals(VoiceRecorderPhase.RECORDING, recorder.phase.value)
        pass(300)
        recorder.stop()
        assertEquals(VoiceRecorderPhase.IDLE, recorder.phase.value)
        assertTrue(recorder.tooShort.value)
        assertEquals(0, dir.listFiles()!!.size) // the short take is deleted

        // The limit is set before start, so this recording is capped at 1 s.
        recorder.maxDurationSec = 1
        recorder.start()
        // With a 1 s limit the whole take lies within the last 10 s, so the warning is raised at
        // start.
        assertTrue(recorder.warning.value) // 1 s is within the last 10 s from the start
        // 1.3 s passes the 1 s limit; the recorder's own timer ends the take into PREVIEW, with a
        // draft of 1000 to 1500 ms.
        pass(1_300) // the timer stops the recording at the limit by itself
        assertEquals(VoiceRecorderPhase.PREVIEW, recorder.phase.value)
        val draft = recorder.draft.value!!
        assertTrue(draft.durationMs in 1_000..1_500)
        assertTrue(draft.file.length() > 0 && draft.waveform.isNotEmpty())
        recorder.dispose()
    }

    @Test fun voiceConfigIsOffWithoutAClearYesAndFillsTheDefaultLimit() {
        val answers = mapOf(
            "/on/" to (200 to """{"voice":{"mobile":true,"maxDurationSec":30}}"""),
            "/nolimit/" to (200 to """{"voice":{"mobile":true}}"""),
            "/off/" to (200 to """{"voice":{"mobile":false,"maxDurationSec":30}}"""),
            "/none/" to (200 to """{}"""),
            "/broken/" to (200 to """{"voice":"""),
            "/error/" to (500 to """{"voice":{"mobile":true}}"""),
        )
        // Port 0 picks a free port; backlog 0 leaves the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // HttpServer contexts match by path prefix, so each provider's request lands in its case's
        // handler.
        answers.forEach { (prefix, answer) ->
            server.createContext(prefix) { ex ->
                val body = answer.second.toByteArray()
                ex.sendResponseHeaders(answer.first, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
        }
        // The slow case waits 1 s and then gives the /on/ answer, long enough to cancel the caller
        // mid-request.
        server.createContext("/slow/") { ex ->
            Thread.sleep(1_000)
            val body = answers.getValue("/on/").second.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            fun config(prefix: String) = runBlocking {
                VoiceConfigProvider(ApiConfig("http://127.0.0.1:${server.address.port}${prefix.trimEnd('/')}")).current()
            }
            assertEquals(VoiceConfig(true, 30), config("/on/"))
            // Voice on but with no limit given gets the default: VoiceConfig(true, 120).
            assertEquals(VoiceConfig(true, 120), config("/nolimit/"))
            // Off, empty, truncated JSON and a 500 answer all give disabled; p is the assert
            // message naming the failing case.
            for (p in listOf("/off/", "/none/", "/broken/", "/error/")) assertEquals(p, VoiceConfig.disabled, config(p))
            assertFalse(VoiceConfig.disabled.enabled)
            // Nothing listens on port 1, so the connection fails and the provider answers
            // disabled.
            assertEquals(VoiceConfig.disabled, runBlocking { VoiceConfigProvider(ApiConfig("http://127.0.0.1:1")).current() })
            // A caller cancelled while the request is in flight caches nothing: the next call fetches.
            val slow = VoiceConfigProvider(ApiConfig("http://127.0.0.1:${server.address.port}/slow"))
            // Cancelled after 300 ms of the 1 s wait, withTimeoutOrNull gives null.
            assertEquals(null, runBlocking { withTimeoutOrNull(300) { slow.current() } })
            // The next call fetches again and gets the /on/ answer, showing nothing was cached by
            // the cancelled call.
            assertEquals(VoiceConfig(true, 30), runBlocking { slow.current() })
        } finally { server.stop(0) }
    }
}
