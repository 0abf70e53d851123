/*
 * Checks the lock screen reached after a restart with a PIN already bound: unlock with retries and
 * lockout, forgot PIN, log out, and a revoked installation. StartState is passed with the app rule
 * to startChain, and each @Start test reads the account's e-mail and installation id from it.
 * Tests type PINs or tap buttons, wait for the next screen's text, then check keystore entries and
 * the stub's installation record.
 */
package io.evvitra.support

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.evvitra.support.core.storage.KeystoreKey
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A restart with a bound PIN boots to the lock screen; unlock, forgot PIN, log out. */
@RunWith(RobolectricTestRunner::class)
class UnlockTest {
    /**
     * start and app are built before the chain, and startChain receives both.
     */
    private val start = StartState()
    private val app = appRule()
    @get:Rule val chain: RuleChain = startChain(start, app)

    @Test @Start fun boundPinBootsToUnlockWrongPinShowsRetriesRightOneOpensTabs() {
        app.waitForText("Forgot your PIN?")
        app.type("135790")
        // One wrong PIN leaves 4 attempts, so five wrong entries in all reach the lockout the next
        // test checks.
        app.waitForText("Wrong PIN. 4 attempts left.")
        app.type(PIN)
        app.waitForText("Tickets")
    }

    @Test @Start fun fiveWrongPinsLockPinEntry() {
        for (left in 4 downTo 1) {
            app.type("135790")
            // "attempt" without the plural matches both "4 attempts left" and "1 attempt left".
            app.waitForText("Wrong PIN. $left attempt")
        }
        app.type("135790")
        app.waitForText("PIN entry is locked until")
    }

    @Test @Start fun forgotPinWipesToEmailAndTheNextCodeLeadsToPinReset() {
        app.tap("Forgot your PIN?")
        app.waitForText("Sign in with email")
        // Forgot PIN has to do both: clear the local PIN flag and mark the installation revoked on
        // the server.
        assertNull(keystore().string(KeystoreKey.PIN_ENABLED))
        assertTrue(installation(start.installationId)!!.getBoolean("revoked"))
        app.requestCode(start.email)
        app.enterMailedCode(start.email)
        app.waitForText("New PIN")
        app.type("592604")
        app.waitForText("Repeat the new PIN")
        app.type("592604")
        app.waitForText("Tickets")
    }

    @Test @Start fun logOutFromTheLockScreenRevokesTheInstallation() {
        app.tap("Log out")
        app.waitForText("Sign in with email")
        assertTrue(installation(start.installationId)!!.getBoolean("revoked"))
        assertNull(keystore().string(KeystoreKey.ACCESS_TOKEN))
    }

    @Test @Start fun revokedDeviceIsWipedBackToEmail() {
        // Signed out elsewhere (another session revoked this installation).
        StubServer.call("POST", "/api/auth/mobile/revoke-installation", JSONObject().put("installationId", start.installationId))
        app.type(PIN)
        app.waitForText("Sign in with email")
        assertNull(keystore().string(KeystoreKey.PIN_ENABLED))
    }
}
