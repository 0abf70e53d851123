package io.evvitra.support.core.network

import kotlinx.serialization.Serializable

/**
 * Response of a voice upload: the URL of the stored file.
 */
@Serializable
data class VoiceUploadResponse(
    val url: String,
)
