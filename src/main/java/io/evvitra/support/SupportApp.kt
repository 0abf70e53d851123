package io.evvitra.support

import android.app.NotificationChannel
import android.app.NotificationManager
import dagger.hilt.android.HiltAndroidApp
import io.evvitra.support.core.l10n.LocaleManager
import io.evvitra.support.core.push.SupportMessagingService
import io.evvitra.support.di.CurrentActivityTracker
import javax.inject.Inject

@HiltAndroidApp
class SupportApp : Hilt_SupportApp() {

    @Inject lateinit var activityTracker: CurrentActivityTracker

    override fun onCreate() {
        super.onCreate()
        LocaleManager.applyPersisted(this)
        // Трекер текущей Activity получает колбэки жизненного цикла всех Activity.
        registerActivityLifecycleCallbacks(activityTracker)
        createTicketsChannel()
    }

    /** Канал уведомлений для тикет-пушей; создаётся один раз. */
    private fun createTicketsChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Returns early when the channel exists, so changes to the name, importance or colour
        // below never reach devices that already have it.
        if (nm.getNotificationChannel("tickets") != null) return
        nm.createNotificationChannel(
            NotificationChannel("tickets", "Тикеты", NotificationManager.IMPORTANCE_HIGH).apply {
                enableLights(true)
                // NOTIFICATION_COLOR is ARGB with full alpha; toInt() wrapped it, being above
                // Int.MAX_VALUE, to a negative Int.
                lightColor = SupportMessagingService.NOTIFICATION_COLOR
            }
        )
    }
}
