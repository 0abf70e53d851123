/*
 * Exercises design-system pieces inside the app's host activity under Robolectric. It covers
 * toasts in both theme modes, ThemeManager keeping its mode in shared preferences, and the
 * geometry SVGPathParser builds from path text.
 */
package io.evvitra.support.core

import android.content.Context
import android.graphics.RectF
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.appRule
import io.evvitra.support.core.designsystem.SVGPathParser
import io.evvitra.support.core.designsystem.ThemeManager
import io.evvitra.support.core.designsystem.ThemeMode
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.hostChain
import io.evvitra.support.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesignSystemTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun toastShowsInLightAndDarkTheme() {
        val graph = app.activity.graph
        for ((mode, text) in listOf(ThemeMode.LIGHT to "Saved in light", ThemeMode.DARK to "Saved in dark")) {
            // Theme and toast change on the UI thread; waitForText then checks that the toast text
            // appears under each theme.
            app.runOnUiThread { graph.themeManager.set(mode); graph.toasts.show(ToastKind.Success, text) }
            app.waitForText(text)
        }
    }

    @Test fun themeChoiceIsKeptAcrossInstances() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ThemeManager(context).set(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, ThemeManager(context).mode)
        // An unknown stored value under ThemeManager.KEY reads back as SYSTEM.
        context.getSharedPreferences("support_prefs", Context.MODE_PRIVATE).edit().putString(ThemeManager.KEY, "sepia").commit()
        assertEquals(ThemeMode.SYSTEM, ThemeManager(context).mode)
    }

    @Test fun svgPathRelativeCommandsAndClose() {
        // Trace: M10 10, then h20 to (30,10), v20 to (30,30) and z back to (10,10). m5 5 is
        // relative to that point, giving (15,15), and l-20-30 reaches (-5,-15).
        val bounds = RectF().also { SVGPathParser.parse("M10 10h20v20z m5 5 l-20-30").computeBounds(it, true) }
        assertEquals(-5f, bounds.left)
        assertEquals(-15f, bounds.top)
        assertEquals(30f, bounds.right)
        assertEquals(30f, bounds.bottom)
    }
}
