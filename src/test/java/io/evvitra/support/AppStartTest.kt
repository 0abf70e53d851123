/*
 * Checks the first screen after a fresh start: the email sign-in step in English, with a "tickets"
 * notification channel already registered, and the same step in Russian when Robolectric runs with
 * the +ru qualifier.
 */
package io.evvitra.support

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun freshInstallOpensEmailStepInEnglish() {
        app.waitForText("Sign in with email")
        val nm = ApplicationProvider.getApplicationContext<SupportApp>().getSystemService(NotificationManager::class.java)
        // A null channel means the app did not register "tickets" during startup.
        assertNotNull(nm!!.getNotificationChannel("tickets"))
    }

    /**
     * The qualifier adds Russian to the device configuration for this test only.
     */
    @Test @Config(qualifiers = "+ru")
    fun russianDeviceGetsRussianText() {
        app.waitForText("Вход по электронной почте")
    }
}
