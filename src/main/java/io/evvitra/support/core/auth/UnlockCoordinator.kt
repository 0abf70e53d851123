/*
 * Runs a biometric unlock that exchanges a stored refresh token for new auth tokens, sharing one
 * attempt among concurrent callers. unlock serves a result cached within the last ten seconds,
 * otherwise joins the running attempt or starts one in its own main-thread scope. The mutex guards
 * cached and inFlight; invalidate clears both and cancels any running attempt. performUnlock
 * checks the keystore, prompts, posts to the server and saves the returned tokens.
 */
package io.evvitra.support.core.auth

import androidx.fragment.app.FragmentActivity
import io.evvitra.support.core.models.AuthTokensResponse
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.MobileAuthApi
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.serializer
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Coalesces concurrent unlock requests and short-TTL caches the result.
 */
class UnlockCoordinator(
    private val api: ApiClient,
    private val keystore: KeystoreStore,
    private val biometric: BiometricService,
    private val activityProvider: ActivityProvider,
) {
    data class PromptTexts(val reason: String, val fallbackTitle: String? = null, val cancelTitle: String? = null)

    /**
     * Volatile because setPromptTexts writes without the mutex; performUnlock reads it once, so
     * one prompt keeps a consistent set.
     */
    @Volatile
    private var promptTexts: PromptTexts = PromptTexts("Unlock")

    fun setPromptTexts(texts: PromptTexts) {
        promptTexts = texts
    }

    private val mutex = Mutex()
    private var cached: Pair<AuthTokensResponse, TimeSource.Monotonic.ValueTimeMark>? = null
    private var inFlight: Deferred<AuthTokensResponse>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    suspend fun invalidate() = mutex.withLock {
        cached = null
        inFlight?.cancel()
        inFlight = null
    }

    suspend fun unlock(activity: FragmentActivity? = null): AuthTokensResponse {
        val deferred = mutex.withLock {
            cached?.let { (resp, mark) ->
                if (mark.elapsedNow() < CACHE_TTL) return resp
            }
            // Callers that join a running attempt share it, including the first caller's activity.
            // The job lives in the coordinator's scope, so a cancelled waiter does not stop it.
            inFlight ?: scope.async { performUnlock(activity) }.also { inFlight = it }
        }

        // If the attempt fails, every waiter gets the exception and nothing is cached.
        try {
            val response = deferred.await()
            mutex.withLock {
                cached = response to TimeSource.Monotonic.markNow()
            }
            return response
        } finally {
            mutex.withLock {
                // The identity check keeps a newer attempt, started after invalidate, from being
                // cleared.
                if (inFlight === deferred) inFlight = null
            }
        }
    }

    private suspend fun performUnlock(explicitActivity: FragmentActivity?): AuthTokensResponse {
        val refreshToken = keystore.string(KeystoreKey.BIOMETRIC_REFRESH)
            ?: throw BiometricUnlockUnavailable.NoRefresh()

        val activity = explicitActivity ?: activityProvider.currentActivity()
            ?: throw BiometricUnlockUnavailable.NoActivity()

        val texts = promptTexts
        // With the default PromptTexts("Unlock"), both titles are null, so the label is "Cancel".
        val ok = biometric.prompt(activity, texts.reason, texts.cancelTitle ?: texts.fallbackTitle ?: "Cancel")
        if (!ok) throw BiometricUnlockUnavailable.Cancelled()

        val installationId = keystore.string(KeystoreKey.INSTALLATION_ID)
            ?: throw BiometricUnlockUnavailable.NoRefresh()

        val body = api.encodeBody(MobileAuthApi.BiometricUnlock(installationId, refreshToken))
        val raw = api.send("/api/auth/mobile/unlock/biometric", "POST", body)
        val json = api.json
        val response: AuthTokensResponse =
            json.decodeFromString(json.serializersModule.serializer<AuthTokensResponse>(), raw)

        keystore.set(response.accessToken, KeystoreKey.ACCESS_TOKEN)
        // The stored refresh token is replaced only when the server returns one; otherwise the old
        // one stays.
        response.refreshToken?.let {
            keystore.set(it, KeystoreKey.BIOMETRIC_REFRESH)
        }
        return response
    }

    private companion object {
        private val CACHE_TTL = 10.seconds
    }
}
