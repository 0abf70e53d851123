package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

/**
 * Unlock challenge returned by the server, valid for [expiresInSec] seconds.
 */
@Serializable
data class UnlockChallengeResponse(
    val challengeId: String,
    val expiresInSec: Int,
)
