/*
 * Exercises push from both ends. Robolectric builds SupportMessagingService, and the test calls it
 * with a token and with messages as FCM would, while the stub server's state shows which token it
 * holds for the installation. Posted notifications are read from the NotificationManager's shadow.
 * They are tapped by firing their PendingIntent and handing the started intent to the running
 * activity. The last test calls routeForNotification directly to check how a message's data picks
 * a route.
 */
package io.evvitra.support

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import io.evvitra.support.core.push.PushService
import io.evvitra.support.core.push.SupportMessagingService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    /** deviceId → token the stub holds for push. */
    private fun stubTokens(): Map<String, String> = stubState().getJSONArray("pushTokens").let { a ->
        (0 until a.length()).associate { a.getJSONObject(it).getString("deviceId") to a.getJSONObject(it).getString("token") }
    }

    /**
     * Builds a message from a Bundle of title, body and, when given, ticketId, the keys that
     * routeForNotification reads in the last test.
     */
    private fun push(title: String, ticketId: String? = null) = RemoteMessage(Bundle().apply {
        putString("title", title); putString("body", "$title body"); ticketId?.let { putString("ticketId", it) }
    })

    @Test fun tokenFromFcmRegistersPushShowsNotificationsWhoseTapOpensChatAndLogoutDeregisters() {
        // The host's part: the person allows notifications when Android asks (API 33+).
        shadowOf(ApplicationProvider.getApplicationContext<SupportApp>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.signIn()
        val deviceId = app.graph.session.installationId()
        // No Firebase options in resources: register() takes its no-token path and posts nothing.
        app.waitUntil(10_000) { app.graph.push.status.value == PushService.Status.Unavailable }
        assertEquals(null, stubTokens()[deviceId])

        // FCM's side, called as the host calls it.
        val service = Robolectric.buildService(SupportMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        // The new token reaches the stub at once, stored under this installation's id.
        assertEquals("fcm-token-1", stubTokens()[deviceId])
        app.openTab("Settings")
        // The test waits for On in Settings as the sign that push is now available.
        app.waitUntil(10_000) { app.onAllNodesWithText("On").fetchSemanticsNodes().isNotEmpty() }

        val ticketId = app.createTicket("Printer is broken")
        service.onMessageReceived(push("First reply", ticketId))
        service.onMessageReceived(push("Second reply", ticketId))
        service.onMessageReceived(push("Campaign news"))
        val nm = ApplicationProvider.getApplicationContext<SupportApp>().getSystemService(NotificationManager::class.java)
        val posted = shadowOf(nm).allNotifications
        // Three messages give two notifications: the second reply to the same ticket takes the
        // first's place, while the message without a ticket posts its own.
        assertEquals(setOf("Second reply", "Campaign news"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        assertEquals(2, posted.size)
        posted.forEach { assertEquals("tickets", it.channelId) }

        tap(posted.first { it.extras.getString(Notification.EXTRA_TITLE) == "Second reply" })
        app.waitForText("Printer is broken")
        tap(posted.first { it.extras.getString(Notification.EXTRA_TITLE) == "Campaign news" })
        // Without a ticket, the tap opens the Notifications tab.
        app.waitForText("No notifications yet")

        app.openTab("Settings")
        app.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        app.onNodeWithText("Log out").performClick()
        // Once the dialog is up two nodes read Log out, and the last one confirms.
        app.onAllNodesWithText("Log out").onLast().performClick()
        app.waitForText("Get code")
        // Logging out removes the installation's token from the stub.
        assertEquals(null, stubTokens()[deviceId])
    }

    /** A tap on the notification: its PendingIntent fires and the running (singleTop) activity gets it. */
    private fun tap(notification: Notification) {
        // Sending the content intent only makes Robolectric record the activity start, so the test
        // passes the recorded intent on as onNewIntent would receive it.
        notification.contentIntent.send()
        val started = shadowOf(ApplicationProvider.getApplicationContext<SupportApp>()).nextStartedActivity
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, started)
    }

    @Test fun routeForNotificationOpensTheNamedChatElseTheInbox() {
        val push = app.graph.push
        assertEquals(PushService.Route.Chat("t1"), push.routeForNotification(mapOf("ticketId" to "t1", "title" to "x")))
        assertEquals(PushService.Route.NotificationsTab, push.routeForNotification(mapOf("title" to "x")))
    }
}
