/*
 * Carries an optional support-block end time and its reason.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as null through their defaults.
 */
@Serializable
data class RestrictionStatus(
    val supportBlockedUntil: String? = null,
    val supportBlockReason: String? = null,
)
