/*
 * Holds a voice reply's URL as a serializable data class.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

@Serializable
data class VoiceReplyMeta(
    val url: String,
)
