/*
 * Serializable ticket message transcript; status uses TranscriptStatus's own serializer.
 */
package io.evvitra.support.core.socket

import io.evvitra.support.core.models.TranscriptStatus
import kotlinx.serialization.Serializable

/**
 * lang and durationMs default to null, so input may omit them.
 */
@Serializable
data class TranscriptEvent(
    val ticketId: String,
    val messageId: String,
    val text: String,
    val lang: String? = null,
    @Serializable(with = TranscriptStatus.Serializer::class)
    val status: TranscriptStatus,
    val durationMs: Int? = null,
)
