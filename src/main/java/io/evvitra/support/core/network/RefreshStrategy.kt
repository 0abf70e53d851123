package io.evvitra.support.core.network

/** Refreshes an access token. */
interface RefreshStrategy {
    /**
     * Returns the new access token, or null when none is available.
     */
    suspend fun refresh(): String?
}
