package io.evvitra.support.core.network

import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.content.ByteArrayContent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.serializer
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Handles the HTTP layer plus cross-cutting policy:
 *  - token injection (Authorization: Bearer …)
 *  - a single 401 → refresh → retry (or tear down + notify on a hard failure)
 *  - error body → [ApiException]; retry/rate-limit advice parsed
 *  - network failure → [ApiException.network]
 *  - query params URL-encoded
 *  - multipart (image / voice upload) + path building
 */
class ApiClient(
    val config: ApiConfig,
    private val keystore: KeystoreStore,
) {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    private val client: HttpClient = HttpClient(OkHttp) {
        expectSuccess = false // we map non-2xx bodies to ApiException ourselves
        install(HttpTimeout) {
            connectTimeoutMillis = 20_000
            socketTimeoutMillis = 20_000
            requestTimeoutMillis = 60_000
        }
    }

    /** Called after a hard session failure (refresh failed or no refresh strategy set). */
    @Volatile
    private var onUnauthorized: (suspend () -> Unit)? = null

    /** Optional refresh coordinator. When null a 401 triggers an immediate hard fail. */
    @Volatile
    private var refreshStrategy: RefreshStrategy? = null

    fun setRefreshStrategy(strategy: RefreshStrategy) {
        refreshStrategy = strategy
    }

    fun setOnUnauthorized(handler: suspend () -> Unit) {
        onUnauthorized = handler
    }

    // region helpers

    suspend inline fun <reified T : Any> get(path: String): T {
        val raw = send(path, "GET", null)
        if (T::class == EmptyResponse::class && raw.isBlank()) {
            @Suppress("UNCHECKED_CAST") return EmptyResponse() as T
        }
        return json.decodeFromString(json.serializersModule.serializer<T>(), raw)
    }

    suspend inline fun <reified T : Any> post(path: String, body: Any? = null): T {
        val raw = send(path, "POST", encodeBody(body))
        if (T::class == EmptyResponse::class && raw.isBlank()) {
            @Suppress("UNCHECKED_CAST") return EmptyResponse() as T
        }
        return json.decodeFromString(json.serializersModule.serializer<T>(), raw)
    }

    suspend fun delete(path: String, body: Any? = null) {
        val raw = send(path, "DELETE", encodeBody(body))
        if (raw.isBlank()) return
        json.decodeFromString(EmptyResponse.serializer(), raw)
    }

    /** Parse the transport body into [T]; a blank body yields [EmptyResponse] when that is [T]. */
    inline fun <reified T : Any> decodeBody(raw: String): T {
        if (T::class == EmptyResponse::class && raw.isBlank()) {
            @Suppress("UNCHECKED_CAST") return EmptyResponse() as T
        }
        return json.decodeFromString(json.serializersModule.serializer<T>(), raw)
    }

    fun encodeBody(body: Any?): ByteArray? {
        if (body == null) return null
        val serializer = json.serializersModule.serializer(body.javaClass)
        return json.encodeToString(serializer, body).encodeToByteArray()
    }

    // endregion

    // region multipart

    suspend fun uploadImages(ticketId: String, files: List<MultipartFile>): UploadResponse {
        val boundary = "supportkit-${UUID.randomUUID()}"
        val encodedTicketId = ticketId.encodeURLParameter()
        val body = MultipartBuilder.build(files.take(5), "images", boundary)
        val raw = send(
            path = "/api/tickets/upload?ticketId=$encodedTicketId",
            method = "POST",
            body = body,
            contentType = "multipart/form-data; boundary=$boundary",
        )
        return json.decodeFromString(UploadResponse.serializer(), raw)
    }

    suspend fun uploadVoice(ticketId: String, file: File): String {
        val boundary = "supportkit-${UUID.randomUUID()}"
        val encodedTicketId = ticketId.encodeURLParameter()
        val multipart = MultipartFile(file.readBytes(), "voice.m4a", "audio/mp4")
        val body = MultipartBuilder.build(listOf(multipart), "voice", boundary)
        val raw = send(
            path = "/api/tickets/voice-upload?ticketId=$encodedTicketId",
            method = "POST",
            body = body,
            contentType = "multipart/form-data; boundary=$boundary",
        )
        return json.decodeFromString(VoiceUploadResponse.serializer(), raw).url
    }

    // endregion

    // region transcribe
    /**
     * Kick an async transcription for a specific voice message. The server returns a status
     * record describing the request.
     */
    suspend fun requestTranscription(messageId: String): TranscribeRequestResponse {
        val path = "/api/tickets/messages/${messageId.encodeURLParameter()}/transcribe"
        return post(path)
    }
    // endregion

    /** Resolves a relative path against the base URL; http, `file:` and `content:` paths pass through. */
    fun imageUrl(relativePath: String): String =
        if (relativePath.startsWith("http") || relativePath.startsWith("file:") || relativePath.startsWith("content:")) relativePath
        else config.baseUrl.trimEnd('/') + "/" + relativePath.trimStart('/')

    // region core send

    /** Single authenticated request with one 401 → refresh → retry. */
    suspend fun send(
        path: String,
        method: String,
        body: ByteArray?,
        contentType: String = "application/json",
    ): String {
        val first = perform(path, method, body, contentType)
        // Sign-in/refresh requests handle their own auth failures; avoid the retry loop there.
        if (first.status != 401 || path.startsWith("/api/auth/mobile/")) {
            return successBody(first)
        }
        // One 401 → single refresh → single retry.
        val refreshed = refreshStrategy?.refresh()
        if (refreshed != null) {
            val retry = perform(path, method, body, contentType)
            return successBody(retry)
        }
        // Hard session failure → clear and signal signed-out.
        keystore.delete(KeystoreKey.ACCESS_TOKEN)
        onUnauthorized?.invoke()
        return successBody(first)
    }

    private class RawResponse(val status: Int, val body: String, val retryAfterHeader: Int?)

    private suspend fun perform(
        path: String,
        method: String,
        body: ByteArray?,
        contentType: String,
    ): RawResponse {
        val url = config.baseUrl.trimEnd('/') + path
        return try {
            val response = client.request {
                url(url)
                this.method = HttpMethod.parse(method)
                keystore.string(KeystoreKey.ACCESS_TOKEN)?.let {
                    header(HttpHeaders.Authorization, "Bearer $it")
                }
                if (body != null) {
                    setBody(
                        ByteArrayContent(
                            bytes = body,
                            contentType = ContentType.parse(contentType),
                        ),
                    )
                }
            }
            RawResponse(
                status = response.status.value,
                body = response.bodyAsText(),
                retryAfterHeader = response.headers["Retry-After"]?.trim()?.toIntOrNull(),
            )
        } catch (cancellation: CancellationException) {
            // Never swallow cooperative cancellation — a scope cancel must propagate untouched.
            throw cancellation
        } catch (thrown: ApiException) {
            throw thrown
        } catch (thrown: Exception) {
            val host = runCatching { URI(url).host }.getOrNull()
            throw ApiException.network(thrown, host)
        }
    }

    private fun successBody(response: RawResponse): String {
        if (response.status !in 200..299) throw errorFrom(response)
        return response.body
    }

    /** Map a non-2xx response body/headers to an [ApiException]. */
    private fun errorFrom(response: RawResponse): ApiException {
        val obj = try {
            json.parseToJsonElement(response.body) as? JsonObject
        } catch (e: Exception) {
            null
        }
        val message = (obj?.get("message") as? JsonPrimitive)
            ?.takeIf { it.isString }?.contentOrNull
            ?: "HTTP ${response.status}"
        val serverCode = (obj?.get("serverCode") as? JsonPrimitive)
            ?.takeIf { it.isString }?.contentOrNull
        val retryAfter = response.retryAfterHeader ?: run {
            val value = obj?.get("retryAfterSec") as? JsonPrimitive
            value?.intOrNull ?: value?.doubleOrNull?.toInt()
        }
        return ApiException(response.status, message, serverCode, retryAfter, false, obj)
    }

    // endregion
}
