package io.evvitra.support.core.auth

import io.evvitra.support.core.models.AuthTokensResponse
import io.evvitra.support.core.network.ApiException
import io.evvitra.support.core.network.RefreshStrategy
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import java.util.concurrent.CancellationException

/**
 * The [RefreshStrategy] for a biometric/PIN device: a refresh is answered by re-running
 * [UnlockCoordinator.unlock] and returning its new access token.
 *
 * Returns null (does not throw) on any failure other than cancellation.
 *
 * 401/403/404 ("refresh unacceptable") also drop the keystored refresh material.
 */
class BiometricRefreshStrategy(
    private val coordinator: UnlockCoordinator,
    private val keystore: KeystoreStore,
) : RefreshStrategy {

    override suspend fun refresh(): String? = try {
        coordinator.unlock(null).accessToken
    } catch (e: CancellationException) {
        // Preserve structured concurrency rather than getting wrapped into an
        // ordinary "refresh failed" result.
        throw e
    } catch (e: ApiException) {
        // Only these statuses drop the stored refresh material; other API errors such as a 500
        // keep it for a later try.
        if (e.status in setOf(401, 403, 404)) {
            keystore.delete(KeystoreKey.BIOMETRIC_REFRESH)
        }
        null
    } catch (e: Exception) {
        // Any other failure, including BiometricUnlockUnavailable, becomes a null refresh result
        // instead of propagating.
        null
    }
}
