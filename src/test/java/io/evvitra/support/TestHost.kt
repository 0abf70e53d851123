package io.evvitra.support

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.evvitra.support.host.AndroidKeyStoreStandIn
import io.evvitra.support.host.BiometricSensorStandIn
import io.evvitra.support.host.VoicePlayerStandIn
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.util.ReflectionHelpers

/** The stub server from stubs/server, one per test JVM, on a free port of 127.0.0.1. */
object StubServer {
    val baseUrl: String
        get() = System.getProperty("evvitra.stubUrl") ?: start().also { System.setProperty("evvitra.stubUrl", it) }

    private fun start(): String {
        val process = ProcessBuilder("node", "server.js").directory(File("stubs/server"))
            .redirectErrorStream(true).apply { environment()["PORT"] = "0" }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("stub server ended before listening")
            val port = Regex("listening on (\\d+)").find(line)?.groupValues?.get(1) ?: continue
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
            return "http://127.0.0.1:$port"
        }
    }

    fun call(method: String, path: String, body: JSONObject? = null): String {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.readText().orEmpty()
    }

    /** The latest one-time code the stub "sent" to [email]. */
    fun mailbox(email: String): String = JSONObject(call("GET", "/stub/mailbox?email=$email")).getString("code")
}

/** The host's part: device stand-ins installed and the app pointed at the stub server. */
class HostRule : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        BiometricSensorStandIn.install()
        VoicePlayerStandIn.install()
        System.setProperty("evvitra.apiBaseUrl", StubServer.baseUrl)
        // A device starts each run in a fresh process: FileProvider's static roots would still point at
        // the previous test's data directory.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }
}

/** MainActivity launched as the program joins it (SupportApp → Hilt → MainActivity → AppRoot). */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(effectContext = MainThreadTestDispatcher())

/**
 * Screen coroutines resume on the main thread, as on a device; the rule's default dispatcher
 * resumed them on the thread that answered (OkHttp's), where navigation breaks the NavHost.
 * Work from other threads runs once, at the main looper's next turn or the rule's next scheduler
 * run, whichever comes first (both on the main thread).
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        val once = AtomicBoolean()
        val run = Runnable { if (once.compareAndSet(false, true)) block.run() }
        scheduler.registerEvent(this, 0, run, context) { false }
        Handler(Looper.getMainLooper()).post(run)
    }
}

/**
 * HostRule, then the device [preset], then MainActivity. The app's socket is closed after each test,
 * so no earlier test's client keeps polling the stub.
 */
fun hostChain(app: AndroidComposeTestRule<*, *>, preset: TestRule = RuleChain.emptyRuleChain()): RuleChain =
    RuleChain.outerRule(HostRule()).around(preset).around(app).around(object : ExternalResource() {
        override fun after() {
            runCatching { app.runOnUiThread { (app.activity as MainActivity).graph.socket.disconnect() } }
        }
    })

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs a new account in through the real screens: e-mail, code from the stub's mailbox, PIN twice. */
fun AndroidComposeTestRule<*, *>.signIn(
    email: String = "user${System.nanoTime()}@example.com",
    pin: String = "582914",
): String {
    waitForText("Get code")
    onNode(hasSetTextAction()).performTextInput(email)
    onNode(isToggleable()).performScrollTo().performTouchInput { click(Offset(20f, height / 2f)) }
    onNodeWithText("Get code").performScrollTo().performClick()
    waitForText("Enter the code")
    typeDigits(StubServer.mailbox(email))
    waitForText("Create a PIN")
    typeDigits(pin)
    waitForText("Repeat the PIN")
    typeDigits(pin)
    waitForText("Tickets")
    return email
}

/** Types a code digit by digit into the screen's code field, as a person does. */
fun AndroidComposeTestRule<*, *>.typeDigits(code: String) {
    code.forEach { onNode(hasSetTextAction()).performTextInput(it.toString()); waitForIdle() }
}

