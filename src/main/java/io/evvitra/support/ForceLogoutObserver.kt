/*
 * Listens for the socket's forceLogout event, turns its first argument into a reason string, then
 * on the main thread shows an info toast and ends the session through AuthSession.
 */
package io.evvitra.support

import android.content.Context
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.socket.ForceLogoutPayload
import io.evvitra.support.core.socket.SocketService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Обработчик серверного события `forceLogout` по сокету: показывает тост с причиной
 * (`account_deleted` или завершение сессии) и разлогинивает. Причина читается из
 * [ForceLogoutPayload] (через `SocketService.json`); дефолт — `session_invalidated`,
 * если payload отсутствует, не разобрался или поле пустое.
 */
class ForceLogoutObserver(
    private val context: Context,
    socket: SocketService,
    private val session: AuthSession,
    private val toasts: ToastCenter,
) {
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling the scope for later events.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        socket.on("forceLogout") { args -> handle(args) }
    }

    private fun handle(args: Array<Any?>) {
        // A missing or non-JSONObject first argument gives a null payload, so the default reason
        // applies.
        val payload = args.firstOrNull() as? JSONObject
        val reason = payload?.let {
            try {
                // The JSONObject is turned back into text so the kotlinx serialization decoder can
                // parse it.
                SocketService.json.decodeFromString<ForceLogoutPayload>(it.toString())
            } catch (e: Exception) {
                null
            }
        }?.reason ?: "session_invalidated"
        scope.launch {
            // Only the exact value account_deleted picks the deletion message; any other reason,
            // such as session_invalidated, gets the session-ended text.
            val title = if (reason == "account_deleted") {
                context.getString(R.string.common_force_logout_account_deleted)
            } else {
                context.getString(R.string.common_force_logout_session_ended)
            }
            // The toast is shown before the session is ended.
            toasts.show(ToastKind.Info, title)
            session.forceLogout()
        }
    }
}
