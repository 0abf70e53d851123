package io.evvitra.support.core.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

/**
 * FCM receiver: takes the message payload and shows a system notification
 * whose tap opens the matching chat.
 *
 * Payload: data map { title, body, ticketId }.
 */
@AndroidEntryPoint
class SupportMessagingService : Hilt_SupportMessagingService() {

    @Inject lateinit var pushService: PushService

    override fun onNewToken(token: String) {
        // Hand the rotated token over to the push service.
        runBlocking { pushService.onFcmTokenRefreshed(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Runs first because on Android 8+ a notification posted to a channel that does not exist
        // yet is not shown.
        ensureChannel()

        val data = message.data
        // The notification block wins over the data map. The title falls back to a constant, but
        // body may stay null.
        val title = message.notification?.title ?: data["title"] ?: DEFAULT_TITLE
        val body = message.notification?.body ?: data["body"]
        val ticketId = data["ticketId"]

        // Deep link: chat/<id> opens that chat, otherwise the notifications list.
        val dest = ticketId?.let { Uri.parse("evvitra-support://chat/$it") }
            ?: Uri.parse("evvitra-support://notifications")
        val openIntent = Intent(Intent.ACTION_VIEW, dest).apply {
            // Restricts the view intent to this app, so another app claiming the same scheme is
            // not chosen.
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pending = PendingIntent.getActivity(
            this,
            dest.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_support)
            .setLargeIcon(appLogoBitmap()) // RU: в развёрнутой шторке показывается иконка приложения
            .setColor(NOTIFICATION_COLOR) // RU: цвет мелкой иконки
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true) // RU: тап убирает уведомление
            .setContentIntent(pending)
            .build()

        // notify() replaces the prior notification with the SAME id → one per
        // ticket, no stacking; without a ticket every message gets its own.
        val notificationId = ticketId?.hashCode() ?: System.currentTimeMillis().toInt()
        getSystemService(NotificationManager::class.java)
            ?.notify(notificationId, notification)
    }

    /** RU: app icon as the notification large-icon, null if unresolvable. */
    private fun appLogoBitmap(): Bitmap? = runCatching {
        // getApplicationIcon throws if the package cannot be resolved. A null result simply leaves
        // out the large icon.
        packageManager.getApplicationIcon(packageName).toBitmap()
    }.getOrNull()

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // A channel's importance and lights cannot be changed in code once created, so it is
        // created only once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                enableLights(true)
                lightColor = NOTIFICATION_COLOR
            },
        )
    }

    companion object {
        const val CHANNEL_ID = "tickets"
        private const val CHANNEL_NAME = "Тикеты"
        private const val DEFAULT_TITLE = "EvviTra Support"
        const val NOTIFICATION_COLOR = 0xFF6E58F4.toInt() // RU: фирменный accent
    }
}
