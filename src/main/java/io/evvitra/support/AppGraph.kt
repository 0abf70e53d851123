package io.evvitra.support

import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.core.auth.UnlockCoordinator
import io.evvitra.support.core.designsystem.ThemeManager
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.push.PushService
import io.evvitra.support.core.socket.SocketService
import io.evvitra.support.core.storage.KeystoreStore
import io.evvitra.support.feature.notifications.NotificationsStore
import io.evvitra.support.feature.tickets.TicketsStore
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Long-lived singletons, one shared instance for the process.
 */
@Singleton
class AppGraph @Inject constructor(
    val session: AuthSession,
    val socket: SocketService,
    val push: PushService,
    val toasts: ToastCenter,
    val themeManager: ThemeManager,
    val ban: BanController,
    val keystore: KeystoreStore,
    val biometric: BiometricService,
    val unlockCoordinator: UnlockCoordinator,
    /** App-scoped ticket/chat store. */
    val ticketsStore: TicketsStore,
    /** App-scoped notifications store. */
    val notificationsStore: NotificationsStore,
    /** Held only so that it is constructed together with the graph. */
    @Suppress("UNUSED_PARAMETER") private val forceLogoutObserver: ForceLogoutObserver,
)
