package io.evvitra.support.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Reads `voice.{mobile, maxDurationSec}` from GET /api/widget/config and
 * caches the result in memory for [ttlMs] so callers don't re-fetch on
 * every interaction.
 *
 * When the endpoint is unreachable, answers non-2xx, or omits the voice
 * block, the result is [VoiceConfig.disabled]. The next fetch after the
 * cache expires re-populates it.
 */
@Singleton
class VoiceConfigProvider @Inject constructor(
    private val config: ApiConfig,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Own client for this single endpoint; the base URL
     * ([ApiConfig.baseUrl]) is prepended at the call site below.
     * Non-2xx responses are handled by hand, not thrown.
     */
    private val client = HttpClient(OkHttp) {
        // Lets non-2xx responses reach the status check below instead of throwing.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 10_000
            requestTimeoutMillis = 15_000
        }
    }

    private val mutex = Mutex()

    private var cached: VoiceConfig? = null

    private var cachedAtMs: Long = 0

    /** Cache lifetime. Callers force a refresh via [invalidate]. */
    private val ttlMs: Long = 60_000

    /**
     * Current voice config, fetching when the cache is cold or older
     * than [ttlMs]. Always returns a value — the disabled default unless
     * a backend answer turns voice on.
     */
    suspend fun current(): VoiceConfig = mutex.withLock {
        // The lock spans the fetch, so concurrent callers queue behind one request instead of each
        // hitting the endpoint.
        val now = System.currentTimeMillis()
        val existing = cached
        // Strict less-than: an entry cached at 1_000 ms is served through 60_999 and re-fetched at
        // 61_000.
        if (existing != null && now - cachedAtMs < ttlMs) return existing
        val fetched = fetch()
        cached = fetched
        // A disabled fallback is cached too, so a failed fetch is not retried until the TTL passes
        // or invalidate runs.
        cachedAtMs = now
        fetched
    }

    /** Drop the cache so the next [current] re-fetches. */
    suspend fun invalidate() = mutex.withLock {
        cached = null
        cachedAtMs = 0
    }

    /** GET the config; any transport error, non-2xx, or malformed body
     * falls back to [VoiceConfig.disabled] — the caller sees no exception
     * from here but its own cancellation. */
    private suspend fun fetch(): VoiceConfig {
        // trimEnd keeps a base URL ending in '/' from producing '//api/widget/config'.
        val url = config.baseUrl.trimEnd('/') + WidgetConfigApi.config
        return try {
            val response = client.get(url)
            if (response.status.value !in 200..299) {
                return VoiceConfig.disabled
            }
            val payload = json.decodeFromString<WidgetConfigResponse>(
                response.bodyAsText(),
            )
            val voice = payload.voice
            // Treats a missing voice block, a null mobile flag and false alike.
            if (voice?.mobile != true) return VoiceConfig.disabled
            VoiceConfig(
                enabled = true,
                maxDurationSec = voice.maxDurationSec ?: VoiceConfig.disabled.maxDurationSec,
            )
        } catch (err: CancellationException) {
            // A cancelled caller stops here; nothing is cached for it.
            throw err
        } catch (err: Exception) {
            // DNS/TLS/timeouts/serialization — all fall back to disabled.
            VoiceConfig.disabled
        }
    }
}
