package io.evvitra.support.core

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.ApiConfig
import io.evvitra.support.core.network.ApiException
import io.evvitra.support.core.network.EmptyResponse
import io.evvitra.support.core.network.RefreshStrategy
import io.evvitra.support.core.socket.ForceLogoutPayload
import io.evvitra.support.core.socket.SocketService
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import io.evvitra.support.host.AndroidKeyStoreStandIn
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient against a local HTTP server, KeystoreStore on the keystore stand-in, socket payload decoding. */
@RunWith(RobolectricTestRunner::class)
class NetworkAndStorageTest {
    /**
     * Port 0 lets the system pick a free port, which is read back when the client's base URL is
     * built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var keystore: KeystoreStore
    private lateinit var api: ApiClient

    @Before fun setUp() {
        // Installed before KeystoreStore is created; install also drops keys left by earlier
        // tests.
        AndroidKeyStoreStandIn.install()
        keystore = KeystoreStore(ApplicationProvider.getApplicationContext())
        server.createContext("/locked") { ex ->
            val body = """{"message":"locked","serverCode":"PIN_LOCKED","until":"2030-01-01T00:00:00Z","retriesLeft":0}"""
            ex.responseHeaders.add("Retry-After", "30")
            // The body is ASCII, so its char length equals the byte count sent as Content-Length.
            ex.sendResponseHeaders(423, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.createContext("/me") { ex ->
            val ok = ex.requestHeaders.getFirst("Authorization") == "Bearer fresh"
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(if (ok) 200 else 401, -1); ex.close()
        }
        server.start()
        api = ApiClient(ApiConfig("http://127.0.0.1:${server.address.port}"), keystore)
    }

    @After fun tearDown() = server.stop(0)

    private fun failure(block: suspend () -> Unit): ApiException =
        try { runBlocking { block() }; fail("no ApiException"); throw AssertionError() } catch (e: ApiException) { e }

    @Test fun errorBodyBecomesApiException() {
        val e = failure { api.get<EmptyResponse>("/locked") }
        assertEquals(423, e.status)
        assertEquals("locked", e.message)
        assertTrue(e.isCode("PIN_LOCKED"))
        assertEquals(30, e.retryAfterSec)
        assertEquals("2030-01-01T00:00:00Z", e.lockedUntil)
        assertEquals(0, e.retriesLeft)
        server.stop(0)
        // With the server stopped the request gets no response, and the exception reports status
        // 0.
        assertEquals(0, failure { api.get<EmptyResponse>("/locked") }.status)
    }

    @Test fun unauthorizedRefreshesOnceAndRetries() {
        keystore.set("stale", KeystoreKey.ACCESS_TOKEN)
        var refreshes = 0
        api.setRefreshStrategy(object : RefreshStrategy {
            override suspend fun refresh(): String = "fresh".also { refreshes++; keystore.set(it, KeystoreKey.ACCESS_TOKEN) }
        })
        // The stale token gets 401 and the strategy stores "fresh"; the retried call then succeeds
        // after exactly one refresh.
        runBlocking { api.get<EmptyResponse>("/me") }
        assertEquals(1, refreshes)
    }

    @Test fun unauthorizedWithoutRefreshDropsTokenAndSignalsSignOut() {
        keystore.set("stale", KeystoreKey.ACCESS_TOKEN)
        var signedOut = false
        api.setOnUnauthorized { signedOut = true }
        // With no refresh strategy the 401 is thrown, onUnauthorized runs and the stored access
        // token is removed.
        assertEquals(401, failure { api.get<EmptyResponse>("/me") }.status)
        assertTrue(signedOut)
        assertNull(keystore.string(KeystoreKey.ACCESS_TOKEN))
    }

    @Test fun keystoreRoundTripAndWipeKeepingInstallation() {
        keystore.set("token-1", KeystoreKey.ACCESS_TOKEN)
        keystore.set("install-1", KeystoreKey.INSTALLATION_ID)
        assertEquals("token-1", keystore.string(KeystoreKey.ACCESS_TOKEN))
        // keepInstallationId = true keeps the installation id while the access token is wiped.
        keystore.wipeAuthData(keepInstallationId = true)
        assertNull(keystore.string(KeystoreKey.ACCESS_TOKEN))
        assertEquals("install-1", keystore.string(KeystoreKey.INSTALLATION_ID))
    }

    @Test fun socketPayloadDecoding() {
        val args = arrayOf<Any?>(JSONObject("""{"reason":"account_deleted","extra":1}"""))
        // decode reads the first argument as a JSONObject and ignores the unknown extra field; a
        // non-object gives null.
        assertEquals("account_deleted", SocketService.decode<ForceLogoutPayload>(args)?.reason)
        assertNull(SocketService.decode<ForceLogoutPayload>(arrayOf("not an object")))
    }
}
