package io.evvitra.support

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint
import io.evvitra.support.core.push.PushService
import javax.inject.Inject

/**
 * Единственный экран. Включает edge-to-edge, инъектит [AppGraph]
 * и хостит Compose-дерево ([AppRoot]).
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var graph: AppGraph

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // On a cold start, the launching intent's route is stored before the UI is composed.
        consumeRouteIntent(intent)
        setContent { AppRoot(graph) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to the running activity are routed the same way.
        consumeRouteIntent(intent)
    }

    /**
     * Превращает deep link (`evvitra-support://chat/<id>`, `evvitra-support://notifications`)
     * или extra `ticketId` в типизированный [PushService.Route] и откладывает его в пуш-сервисе.
     * Обработанные данные убираются из интента, чтобы не сработать повторно.
     */
    private fun consumeRouteIntent(intent: Intent?) {
        intent ?: return
        val route = when (intent.data?.scheme) {
            "evvitra-support" -> when (intent.data?.host) {
                "chat" -> intent.data?.lastPathSegment?.let { PushService.Route.Chat(it) }
                "notifications" -> PushService.Route.NotificationsTab
                else -> null
            }
            else -> {
                // Без deep link маршрут может прийти как extra ticketId.
                if (intent.hasExtra("ticketId")) intent.getStringExtra("ticketId")
                    ?.let { PushService.Route.Chat(it) }
                else null
            }
        }
        // The intent is cleared only when a route was found. Unrecognised links stay on it.
        if (route != null) {
            graph.push.setPendingRoute(route)
            // Clearing the data and extra stops the same intent from setting the route again if it
            // is handled a second time.
            intent.data = null
            intent.removeExtra("ticketId")
        }
    }
}
