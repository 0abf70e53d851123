/*
 * Stand-in for the system's side of per-app languages, which Robolectric (the app's host here)
 * lacks: on a device, once the app sets its locales (AppCompatDelegate.setApplicationLocales →
 * LocaleManager), the system changes the app's configuration and recreates the activity.
 * Robolectric's LocaleManager only stores them; deliver() does the rest: it applies the stored
 * locales to the configuration and recreates the activity.
 */
package io.evvitra.support.host

import android.app.LocaleManager
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RuntimeEnvironment

object AppLocalesStandIn {
    fun deliver(scenario: ActivityScenario<*>) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val locales = context.getSystemService(LocaleManager::class.java)!!.applicationLocales
        if (locales.isEmpty) return
        RuntimeEnvironment.setQualifiers("+" + locales[0].language)
        scenario.recreate()
    }
}
