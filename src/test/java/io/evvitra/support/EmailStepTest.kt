/*
 * Drives the e-mail sign-in screen through its semantics tree, covering address validation, the
 * EULA box that gates the code request, the legal links inside the EULA label and the language
 * switch. The tests type and submit through the single text field. They read the stub server's
 * mailbox to check the sent code. They find opened links through the Robolectric shadow of the
 * application, which records each activity start. openLink locates a link inside one text by its
 * laid-out characters, since the link has no node of its own.
 */
package io.evvitra.support

import android.app.Application
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.host.AppLocalesStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign in by e-mail (validation, EULA box, legal links in Custom Tabs, RU/EN switch). */
@RunWith(RobolectricTestRunner::class)
class EmailStepTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun badAddressAndUntickedEulaAreRefusedGoodAddressSendsTheCode() {
        val email = newEmail("email")
        app.waitForText("Sign in with email")
        val field = app.onNode(hasSetTextAction())
        field.performTextInput("someone@nowhere")
        // The IME action submits the address, so the refusal shows without tapping the button.
        field.performImeAction()
        app.waitForText("Check the email address")
        app.activityRule.scenario.recreate() // a rotation keeps what was typed and the error
        app.waitForText("someone@nowhere")
        app.onNodeWithText("Check the email address").assertExists()
        field.performTextClearance()
        field.performTextInput(email)
        field.performImeAction()
        app.waitForText("Accept the terms to continue")
        // While the box is unticked the button stays disabled and the hint about the terms is
        // shown.
        app.onNodeWithText("Get code").assertIsNotEnabled()
        app.tickEula()
        app.tap("Get code")
        app.waitForText("Code sent to your email")
        app.waitForText("We sent a 6-digit code to $email")
        // The stub's mailbox holds the code it sent, six characters long, which matches the
        // screen's text.
        assertEquals(6, StubServer.mailbox(email).length)
    }

    @Test fun legalLinksOpenInCustomTabsAndTheSwitchChangesTheLanguage() {
        app.waitForText("Sign in with email")
        assertEquals("https://legal-host.example/legal/privacy", openLink("Privacy Policy"))
        app.onNodeWithContentDescription("Language").performClick()
        AppLocalesStandIn.deliver(app.activityRule.scenario)
        app.waitForText("Вход по электронной почте")
        assertEquals("https://legal-host.example/legal/ru/terms", openLink("условия использования"))
    }

    /** Taps the link inside the EULA label and returns the page the started Custom Tab shows. */
    private fun openLink(link: String): String {
        app.onNodeWithText(link, substring = true).performScrollTo()
        val label = app.onNodeWithText(link, substring = true, useUnmergedTree = true)
        val layouts = mutableListOf<TextLayoutResult>()
        label.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // Uses the character two places into the link's text, so the tap lands inside the link
        // rather than on its edge; for a link starting at index 40, the box of character 42 is
        // used.
        val at = layouts[0].getBoundingBox(layouts[0].layoutInput.text.text.indexOf(link) + 2).center
        label.performTouchInput { click(at) }
        app.waitForIdle()
        val intent: Intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The session extra marks the intent as one built by CustomTabsIntent rather than a plain
        // VIEW intent.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        return intent.dataString!!
    }
}
