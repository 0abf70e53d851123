package io.evvitra.support.core.network

/**
 * Snapshot of the backend voice-message config for mobile, as read from
 * GET /api/widget/config.
 *
 * `enabled` mirrors `voice.mobile` (true only when the backend says
 * voice messages are switched on for the mobile app). `maxDurationSec`
 * is the maximum recording length.
 */
data class VoiceConfig(
    val enabled: Boolean,
    val maxDurationSec: Int,
) {
    /**
     * Its maxDurationSec also fills in when the backend turns voice on but sends no limit of its
     * own.
     */
    companion object {
        /**
         * Fallback while the config endpoint can't be reached or doesn't
         * turn voice on: voice stays off. `maxDurationSec` 120 is the
         * default cap.
         */
        val disabled = VoiceConfig(enabled = false, maxDurationSec = 120)
    }
}
