/*
 * Tests the PIN step that follows the mailed code, once for an account new to the server and once
 * for one already bound on another installation. The stub's state and the app's keystore confirm
 * the binding.
 */
package io.evvitra.support

import io.evvitra.support.core.storage.KeystoreKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Past the code: a new account sets its PIN, a known one verifies it. */
@RunWith(RobolectricTestRunner::class)
class PinSetupTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun newAccountRefusesWeakAndMismatchedPinsThenBindsAndOpensTabs() {
        val email = newEmail("setup")
        app.requestCode(email)
        app.enterMailedCode(email)
        app.waitForText("Create a PIN")
        app.type("123456")
        app.waitForText("This PIN is too simple")
        app.type(PIN)
        app.waitForText("Repeat the PIN")
        // A mismatch sends the flow back to creating the PIN, which is why PIN is typed twice more
        // below.
        app.type("482916")
        app.waitForText("The PINs don't match")
        app.type(PIN)
        app.waitForText("Repeat the PIN")
        app.activityRule.scenario.recreate() // a rotation keeps the first PIN
        app.waitForText("Repeat the PIN")
        app.type(PIN)
        app.waitForText("Tickets")
        // The installation id stored in the keystore must match an installation the stub holds
        // that is not revoked.
        val bound = installation(keystore().string(KeystoreKey.INSTALLATION_ID)!!)!!
        assertFalse(bound.getBoolean("revoked"))
        assertEquals("1", keystore().string(KeystoreKey.PIN_ENABLED))
    }

    @Test fun knownAccountVerifiesItsPinWrongOneShowsRetriesLeft() {
        val email = newEmail("known")
        // Binding the account on another installation first makes this device's sign-in a known
        // one, so it gets the verify step.
        serverSignUp(email, "other-device-${System.nanoTime()}", biometric = false)
        app.requestCode(email)
        app.enterMailedCode(email)
        app.waitForText("The 6 digits you set earlier")
        app.type("135790")
        app.waitForText("Wrong PIN. 4 attempts left.")
        app.type(PIN)
        app.waitForText("Tickets")
    }
}
