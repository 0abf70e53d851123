package io.evvitra.support.core.network

/**
 * Endpoint of the backend's public widget config, which carries the
 * voice flags read by [VoiceConfigProvider].
 */
object WidgetConfigApi {
    /** GET — public widget config. Called on the backend base URL. */
    const val config = "/api/widget/config"
}
