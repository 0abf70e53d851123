/*
 * Models a serializable widget configuration whose voice settings are nullable and default to null
 * when absent.
 */
package io.evvitra.support.core.network

import kotlinx.serialization.Serializable

@Serializable
data class WidgetConfigResponse(
    val voice: VoiceFlags? = null,
) {
    @Serializable
    data class VoiceFlags(
        val mobile: Boolean? = null,
        val maxDurationSec: Int? = null,
    )
}
