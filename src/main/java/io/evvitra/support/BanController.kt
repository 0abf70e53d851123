package io.evvitra.support

import io.evvitra.support.core.models.BanInfo
import io.evvitra.support.core.models.RestrictionStatus
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.socket.SocketService
import io.evvitra.support.core.socket.SupportRestrictedPayload
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Global support-ban state. Fed from:
 *   1. Real-time: socket "supportRestricted" event.
 *   2. Reconnect hydration: GET /api/auth/restriction-status on connect.
 *   3. Local truth: derived from BanInfo.until timestamp.
 */
class BanController(
    private val api: ApiClient,
    private val socket: SocketService,
) {
    private val _ban = MutableStateFlow<BanInfo?>(null)
    val ban: StateFlow<BanInfo?> = _ban.asStateFlow()

    /**
     * With SupervisorJob, one failed launch does not cancel the scope for later events.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var hydrationJob: Job? = null

    init { subscribe() }

    private fun subscribe() {
        socket.on("supportRestricted") { args ->
            val payload = (args.firstOrNull() as? JSONObject)?.let { obj ->
                try {
                    SocketService.json.decodeFromString<SupportRestrictedPayload>(obj.toString())
                } catch (_: Exception) {
                    // A payload that fails to decode is dropped and the current state is kept.
                    null
                }
            } ?: return@on
            // The live event is newer than any fetch still in flight, which is cancelled.
            scope.launch { hydrationJob?.cancel(); apply(payload.reason, payload.until) }
        }
        // Re-fetch the restriction status on every (re)connect.
        socket.on("connect") {
            // Hydration runs on the scope's main dispatcher, so cancelling and replacing
            // hydrationJob happen there.
            scope.launch { hydrate() }
        }
    }

    /** Hydrate from the server. Cancels any in-flight fetch so a stale
     *  response (racing a socket push or a second reconnect) can't
     *  overwrite the newer state. */
    fun hydrate() {
        hydrationJob?.cancel()
        val job = scope.launch {
            val text = try {
                api.send("/api/auth/restriction-status", "GET", null)
            } catch (e: CancellationException) { throw e }
                catch (_: Exception) { return@launch }
            val decoded = try {
                api.json.decodeFromString<RestrictionStatus>(text)
            } catch (e: CancellationException) { throw e }
                catch (_: Exception) { return@launch }
            val until = decoded.supportBlockedUntil
            if (until != null) apply(decoded.supportBlockReason, until)
            else _ban.value = null
        }
        hydrationJob = job
    }

    fun setBan(reason: String?, untilIso: String) {
        apply(reason, untilIso)
    }

    fun clear() {
        // Cancel first so a fetch still in flight cannot bring the ban back after clearing.
        hydrationJob?.cancel()
        _ban.value = null
    }

    /**
     * Whatever was held before is replaced: a ban whose until is missing or not after now leaves
     * the state null.
     */
    private fun apply(reason: String?, untilIso: String?) {
        val info = BanInfo(reason, untilIso.orEmpty())
        // Only keep a ban that hasn't expired yet.
        _ban.value = info.until?.takeIf { it.isAfter(Instant.now()) }?.let { info }
    }
}
