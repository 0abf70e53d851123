/*
 * Holds the status string that a transcription request returns, decoded with
 * kotlinx.serialization.
 */
package io.evvitra.support.core.network

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeRequestResponse(val status: String)
