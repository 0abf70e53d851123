/*
 * Stand-in for the device's microphone, which Robolectric (the app's host here) lacks: a shadow of
 * MediaRecorder on top of Robolectric's own ShadowMediaRecorder that, like a real recorder, leaves
 * an .m4a file at the output path when stopped (an MP4 header whose mvhd box carries the recorded
 * length; no audio samples) and reports a changing input level. Tests install it with
 * @Config(shadows = [MicStandIn::class]); the app's VoiceRecorderController is unchanged.
 */
package io.evvitra.support.host

import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicStandIn : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(m4a((System.currentTimeMillis() - startedAt).toInt()))
    }

    /** A voice-like level that rises and falls (0..32767 like the real recorder). */
    @Implementation
    protected fun getMaxAmplitude(): Int = (9000 + 8000 * sin(System.currentTimeMillis() / 180.0)).toInt()

    companion object {
        /** The bytes of an .m4a of [durationMs]: ftyp + moov/mvhd (version 0, timescale 1000). */
        fun m4a(durationMs: Int): ByteArray {
            val out = ByteArrayOutputStream()
            DataOutputStream(out).apply {
                writeInt(24); writeBytes("ftypM4A "); writeInt(0); writeBytes("M4A isom")
                writeInt(116); writeBytes("moov")
                writeInt(108); writeBytes("mvhd")
                writeInt(0); writeInt(0); writeInt(0) // version/flags, creation, modification
                writeInt(1000); writeInt(durationMs) // timescale, duration
                writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10))
                for (v in intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)) writeInt(v)
                write(ByteArray(24)); writeInt(2)
            }
            return out.toByteArray()
        }

        /** The length in ms an .m4a's mvhd box gives, or null when it has none. */
        fun durationOf(bytes: ByteArray): Int? {
            val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd").takeIf { it >= 4 } ?: return null
            fun int(i: Int) = (0..3).fold(0L) { acc, k -> (acc shl 8) or (bytes[i + k].toLong() and 0xff) }
            val v1 = bytes[at + 4].toInt() == 1
            val scale = int(at + if (v1) 24 else 16)
            val duration = if (v1) (int(at + 28) shl 32) or int(at + 32) else int(at + 20)
            return if (scale > 0) (duration * 1000 / scale).toInt() else null
        }
    }
}
