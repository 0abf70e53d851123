/*
 * Relative request paths for the current-user and restriction-status authentication endpoints.
 */
package io.evvitra.support.core.network

object AuthApi {
    const val me = "/api/auth/me"
    const val restrictionStatus = "/api/auth/restriction-status"
}
