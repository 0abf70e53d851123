/*
 * Turns a raw JSON acknowledgement of a sent message into one of three outcomes: accepted,
 * rate-limited, or rejected with a code. parse reads the root object through the private primitive
 * and long helpers and picks a variant from the ok flag, messageId and code. It builds the nested
 * limit with toSendLimit. Blank, malformed or non-object input, and any unmatched combination of
 * fields, yields null instead of an exception.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

sealed interface SendMessageAck {
    val clientMessageId: String?

    data class Accepted(
        val messageId: String,
        override val clientMessageId: String?,
        val cooldownMs: Long,
        val unansweredStreak: Int,
        val limit: SendLimitInfo,
    ) : SendMessageAck

    data class RateLimited(
        override val clientMessageId: String?,
        val retryAfterMs: Long,
        val limit: SendLimitInfo,
    ) : SendMessageAck

    data class Rejected(
        val code: String,
        override val clientMessageId: String?,
    ) : SendMessageAck

    companion object {
        fun parse(raw: String?): SendMessageAck? {
            if (raw.isNullOrBlank()) return null
            val root = try {
                Json.parseToJsonElement(raw).jsonObject
            } catch (_: Exception) {
                return null
            }

            val ok = root.primitive("ok")?.booleanOrNull
            val clientMessageId = root.primitive("clientMessageId")?.contentOrNull
            val code = root.primitive("code")?.contentOrNull

            return when {
                // Accepted needs ok true plus a messageId with string content. A missing, zero or
                // negative cooldownMs becomes 0 (for example -5 gives 0).
                ok == true && root.primitive("messageId")?.contentOrNull != null -> Accepted(
                    messageId = root.primitive("messageId")!!.content,
                    clientMessageId = clientMessageId,
                    cooldownMs = root.long("cooldownMs")?.takeIf { it > 0 } ?: 0,
                    unansweredStreak = root.long("unansweredStreak")?.toInt() ?: 0,
                    limit = (root["limit"] as? JsonObject).toSendLimit(),
                )

                // The match on "rate_limited" is exact and case-sensitive. A missing or
                // non-positive retryAfterMs falls back to 1000 ms.
                ok == false && code == "rate_limited" -> RateLimited(
                    clientMessageId = clientMessageId,
                    retryAfterMs = root.long("retryAfterMs")?.takeIf { it > 0 } ?: 1_000L,
                    limit = (root["limit"] as? JsonObject).toSendLimit(),
                )

                // Any other non-null code with ok false is a rejection. ok true without messageId,
                // or a missing ok, ends in null.
                ok == false && code != null -> Rejected(
                    code = code,
                    clientMessageId = clientMessageId,
                )

                else -> null
            }
        }

        // Missing fields (or a missing "limit" object) fall back to SendLimit.DEFAULT.
        private fun JsonObject?.toSendLimit(): SendLimitInfo =
            SendLimitInfo(
                this?.long("max")?.toInt() ?: SendLimit.DEFAULT.max,
                this?.long("windowMs") ?: SendLimit.DEFAULT.windowMs,
            )

        private fun JsonObject.primitive(key: String): JsonPrimitive? = this[key] as? JsonPrimitive

        /**
         * Numbers are read as doubles and truncated, so 1500.9 gives 1500. A quoted numeric string
         * parses too.
         */
        private fun JsonObject.long(key: String): Long? = primitive(key)?.doubleOrNull?.toLong()
    }
}
