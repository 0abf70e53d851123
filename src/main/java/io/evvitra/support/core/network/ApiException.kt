/*
 * Describes a failed API call as one exception that carries the HTTP status, an optional server
 * error code, a retry delay and the JSON payload. The network factory builds failures that got no
 * response, using status 0. The two computed properties read fields from the payload again on each
 * access.
 */
package io.evvitra.support.core.network

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * [status] 0 = ağ hatası (bkz. [network]).
 */
class ApiException(
    val status: Int,
    override val message: String,
    val serverCode: String? = null,
    val retryAfterSec: Int? = null,
    val isNetwork: Boolean = false,
    val payload: JsonObject? = null,
    val host: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** [serverCode] verilen koda eşit mi. */
    fun isCode(code: String): Boolean = serverCode == code

    /** payload'daki `retriesLeft` değeri (kalan deneme hakkı). */
    val retriesLeft: Int?
        get() {
            // A missing payload or key returns null, and so does a value that is not a primitive.
            val raw = payload?.get("retriesLeft") ?: return null
            if (raw is JsonPrimitive) {
                raw.intOrNull?.let { return it }
                // A fractional number is cut down, so 2.7 becomes 2.
                raw.doubleOrNull?.toInt()?.let { return it }
            }
            return null
        }

    /** payload'daki `until` metin değeri (kilit bitiş zamanı). */
    val lockedUntil: String?
        get() {
            val raw = payload?.get("until")
            // Only a JSON string counts, so a numeric value for until returns null.
            if (raw is JsonPrimitive && raw.isString) return raw.contentOrNull
            return null
        }

    companion object {
        fun network(cause: Throwable? = null, host: String? = null): ApiException {
            // Uses a fixed message when there is no cause or the cause has no message.
            val message = cause?.message ?: "Network request failed"
            return ApiException(status = 0, message = message, isNetwork = true, host = host, cause = cause)
        }
    }
}
