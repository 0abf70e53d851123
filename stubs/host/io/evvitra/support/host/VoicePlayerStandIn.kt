/*
 * Stand-in for the device's media decoder, which Robolectric (the app's host here) lacks: it tells
 * Robolectric's ShadowMediaPlayer the length of each source the app plays, read from the file
 * itself (its mvhd box, see MicStandIn), local (file:) or served by the stub server (http:).
 * A source with no readable length gets no media info, so the player fails as on a device.
 * HostRule installs it before each test; the app's VoicePlaybackController is unchanged.
 */
package io.evvitra.support.host

import java.io.File
import java.net.URI
import java.net.URL
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

object VoicePlayerStandIn {
    fun install() = ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
        val src: String = ReflectionHelpers.getField(source, "dataSource")
        val bytes = runCatching { if (src.startsWith("file:")) File(URI(src)).readBytes() else URL(src).readBytes() }
        bytes.getOrNull()?.let(MicStandIn::durationOf)?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
    }
}
