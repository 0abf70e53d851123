package io.evvitra.support.core.socket

import kotlinx.serialization.Serializable

/**
 * Payload describing a support restriction.
 *
 * `reason` is optional; `until` is required.
 */
@Serializable
data class SupportRestrictedPayload(
    val reason: String? = null,
    val until: String,
)
