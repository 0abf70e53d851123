package io.evvitra.support

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import io.evvitra.support.host.BiometricSensorStandIn
import java.util.UUID
import org.json.JSONObject
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** Sign-in steps driven through the UI, as a user takes them. */
typealias App = AndroidComposeTestRule<*, *>

const val PIN = "482915"

fun newEmail(tag: String) = "$tag-${System.nanoTime()}@example.com"

fun keystore() = KeystoreStore(ApplicationProvider.getApplicationContext<Context>())

fun stubState() = JSONObject(StubServer.call("GET", "/stub/state"))

fun installation(id: String): JSONObject? {
    val all = stubState().getJSONArray("installations")
    return (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
}

/** Types into the one text field on screen (e-mail, code or PIN cells) key by key, once the step has settled. */
fun App.type(text: String) {
    waitUntil(5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
    for (key in text) {
        onNode(hasSetTextAction()).performTextInput(key.toString())
        waitForIdle()
    }
}

/** Taps a text, scrolled into view first where its screen scrolls (small screens). */
fun App.tap(text: String) {
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** E-mail step: address typed, EULA ticked (unless the app remembers it), code requested. */
fun App.requestCode(email: String) {
    waitForText("Sign in with email")
    type(email)
    tickEula()
    onNode(androidx.compose.ui.test.hasText("Get code")).performSemanticsAction(SemanticsActions.OnClick)
    waitForText("Enter the code")
}

fun App.tickEula() {
    val box = onNode(isToggleable())
    if (box.fetchSemanticsNode().config.getOrElseNullable(SemanticsProperties.ToggleableState) { null } != ToggleableState.On) {
        box.performSemanticsAction(SemanticsActions.OnClick)
    }
}

/** The code the stub "mailed", typed into the code step. */
fun App.enterMailedCode(email: String) = type(StubServer.mailbox(email))

/** A whole first sign-in: e-mail, code, PIN twice, tabs. */
fun App.signUp(email: String, pin: String = PIN) {
    requestCode(email)
    enterMailedCode(email)
    waitForText("Create a PIN")
    type(pin)
    waitForText("Repeat the PIN")
    type(pin)
    waitForText("Tickets")
}

/** An account made on another device, through the server's own sign-in API; returns its tokens. */
fun serverSignUp(email: String, installationId: String, biometric: Boolean, pin: String = PIN): JSONObject {
    fun post(path: String, body: JSONObject) = JSONObject(StubServer.call("POST", "/api/auth/mobile/$path", body))
    post("request-otp", JSONObject().put("email", email).put("installationId", installationId))
    val code = StubServer.mailbox(email)
    val session = post(
        "verify-otp",
        JSONObject().put("email", email).put("code", code).put("installationId", installationId).put("platform", "android"),
    ).getString("sessionToken")
    return post(
        "setup-pin-and-bind",
        JSONObject().put("sessionToken", session).put("mode", "set").put("pin", pin)
            .put("installationId", installationId).put("biometricRequested", biometric).put("platform", "android"),
    )
}

/** How the device is when the test's activity starts. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Start(
    val signedIn: Boolean = true,
    val biometric: Boolean = false,
    val sensor: Boolean = false,
    val answer: BiometricSensorStandIn.Answer = BiometricSensorStandIn.Answer.SUCCESS,
)

/**
 * Presets the device before launch: with signedIn, an earlier sign-in of this installation is stored
 * the way AuthSession.applyTokens stores it (so the launch is a restart); with sensor, an enrolled one.
 */
class StartState : TestRule {
    lateinit var email: String
    lateinit var installationId: String

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val start = description.getAnnotation(Start::class.java)
            email = newEmail(description.methodName.take(20))
            if (start?.sensor == true) BiometricSensorStandIn.enroll(start.answer)
            if (start?.signedIn == true) {
                installationId = UUID.randomUUID().toString()
                val tokens = serverSignUp(email, installationId, start.biometric)
                keystore().apply {
                    set(installationId, KeystoreKey.INSTALLATION_ID)
                    set(tokens.getString("accessToken"), KeystoreKey.ACCESS_TOKEN)
                    set("1", KeystoreKey.PIN_ENABLED)
                    tokens.optString("refreshToken").takeIf { it.isNotEmpty() }?.let {
                        set(it, KeystoreKey.BIOMETRIC_REFRESH)
                        set("1", KeystoreKey.BIO_ENABLED)
                    }
                }
            }
            base.evaluate()
        }
    }
}

/** The shared set-up (HostRule, then MainActivity) with the device preset in between. */
fun startChain(start: StartState, app: App): RuleChain = hostChain(app, start)
