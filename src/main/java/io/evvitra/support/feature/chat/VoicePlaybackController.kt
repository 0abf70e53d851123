/*
 * Wraps an Android MediaPlayer for one voice clip and exposes Compose state for play status,
 * position, duration, load errors and speed. The player is built lazily on play or seek and
 * prepared asynchronously. A start or seek asked for before preparation is queued and applied in
 * onPrepared. While playing, a coroutine polls the position every 60 ms. Source changes and
 * dispose tear the player down and release the bus claim.
 */
package io.evvitra.support.feature.chat

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Single voice playback instance.
 * Only one plays at a time via [VoicePlaybackBus], uses client preset duration until metadata loads.
 */
class VoicePlaybackController(
    private val scope: CoroutineScope,
) {
    /**
     * Unique per instance, so the bus can tell controllers apart when claiming and releasing.
     */
    private val id = "voice-player-${UUID.randomUUID()}"
    private var player: MediaPlayer? = null
    private var prepared = false
    private var startWhenPrepared = false
    private var tickJob: Job? = null
    private var currentSrc: String = ""
    /**
     * -1 means no seek is queued; a seek made before preparation is stored here and applied in
     * onPrepared.
     */
    private var pendingSeekMs: Int = -1

    var playing by mutableStateOf(false)
        private set
    var positionMs by mutableIntStateOf(0)
        private set
    private var mediaDurationMs by mutableIntStateOf(0)
    /**
     * Set by the caller on each composition and used only while the media duration is unknown.
     */
    var clientDurationMs: Int = 0
    var loadError by mutableStateOf(false)
        private set
    var rate by mutableFloatStateOf(VOICE_RATES[0])
        private set

    private var rateIndex = 0

    val effectiveDurationMs: Int
        get() = if (mediaDurationMs > 0) mediaDurationMs else maxOf(0, clientDurationMs)

    val progress: Float
        get() {
            val d = effectiveDurationMs
            if (d <= 0) return 0f
            // Example: 1500 of 6000 ms gives 0.25, and a position past the end is clamped to 1.
            return (positionMs.toFloat() / d).coerceIn(0f, 1f)
        }

    val displayMs: Int
        get() = if (!playing && positionMs <= 0) effectiveDurationMs else positionMs

    fun updateSrc(src: String) {
        if (src == currentSrc) return
        val hadSrc = currentSrc.isNotEmpty()
        currentSrc = src
        // The first assignment from empty keeps the existing state; only a switch between two
        // sources resets the player, the state and the bus claim.
        if (hadSrc) {
            teardownPlayer()
            playing = false
            positionMs = 0
            mediaDurationMs = 0
            loadError = false
            VoicePlaybackBus.release(id)
        }
    }

    fun toggle() {
        if (playing) pause() else play()
    }

    fun play() {
        if (currentSrc.isEmpty()) return
        // A failed player is discarded, so ensurePlayer builds a fresh one and preparation
        // restarts.
        if (loadError) {
            teardownPlayer()
            positionMs = 0
            mediaDurationMs = 0
        }
        loadError = false
        // The callback pauses without calling release, which is the only difference from pause.
        VoicePlaybackBus.claim(id) { pauseFromBus() }
        val mp = ensurePlayer() ?: run {
            loadError = true
            VoicePlaybackBus.release(id)
            return
        }
        if (prepared) {
            startPlayback(mp)
        } else {
            // onPrepared starts an unprepared player later.
            startWhenPrepared = true
        }
    }

    fun pause() {
        val mp = player
        if (mp != null && prepared && mp.isPlaying) {
            runCatching { mp.pause() }
        }
        // Clears a queued start, so onPrepared won't begin playback after a pause.
        startWhenPrepared = false
        stopTick()
        playing = false
        VoicePlaybackBus.release(id)
    }

    private fun pauseFromBus() {
        val mp = player
        if (mp != null && prepared && mp.isPlaying) {
            runCatching { mp.pause() }
        }
        startWhenPrepared = false
        stopTick()
        playing = false
    }

    fun seek(fraction: Float) {
        val f = fraction.coerceIn(0f, 1f)
        // Creates the player if needed, so a seek before any play also starts preparation.
        val mp = ensurePlayer() ?: run {
            loadError = true
            return
        }
        val total = effectiveDurationMs
        // While the duration is unknown, the fraction can't be mapped to milliseconds and the seek
        // is dropped.
        if (total <= 0) return
        // Example: fraction 0.5 of 8000 ms gives 4000.
        val ms = (f * total).toInt()
        positionMs = ms
        if (prepared) {
            runCatching { mp.seekTo(ms) }
        } else {
            pendingSeekMs = ms
        }
    }

    fun cycleRate() {
        // With three rates the index runs 0, 1, 2 and then wraps back to 0.
        rateIndex = (rateIndex + 1) % VOICE_RATES.size
        rate = VOICE_RATES[rateIndex]
        applyRate()
    }

    /**
     * Returns the existing player, or builds one and starts async preparation; if setup throws, it
     * returns null with loadError set.
     */
    private fun ensurePlayer(): MediaPlayer? {
        player?.let { return it }
        if (currentSrc.isEmpty()) return null
        return try {
            MediaPlayer().apply {
                // Stored first, so teardown releases this player if a setup call below throws, and
                // onPrepared finds it.
                player = this
                setDataSource(currentSrc)
                setOnPreparedListener { onPrepared() }
                setOnCompletionListener { onCompleted() }
                setOnErrorListener { _, _, _ ->
                    onError()
                    true
                }
                prepared = false
                prepareAsync()
            }
        } catch (_: Exception) {
            loadError = true
            teardownPlayer()
            null
        }
    }

    private fun onPrepared() {
        val mp = player ?: return
        prepared = true
        // MediaPlayer reports -1 when the duration is unknown, so only positive values replace the
        // client duration.
        val dur = runCatching { mp.duration }.getOrDefault(0)
        if (dur > 0) mediaDurationMs = dur
        // applyRate skips unprepared players, so a speed chosen earlier is applied here.
        applyRate()
        if (pendingSeekMs >= 0) {
            runCatching { mp.seekTo(pendingSeekMs) }
            pendingSeekMs = -1
        }
        if (startWhenPrepared) {
            startWhenPrepared = false
            startPlayback(mp)
        }
    }

    private fun startPlayback(mp: MediaPlayer) {
        applyRate()
        try {
            mp.start()
        } catch (_: Exception) {
            // A failed start is handled like a player error: playing stays false and the claim is
            // released.
            onError()
            return
        }
        playing = true
        startTick()
    }

    private fun onCompleted() {
        stopTick()
        playing = false
        // Reset to 0, so displayMs shows the full length again and the next play starts from the
        // beginning.
        positionMs = 0
        runCatching { player?.seekTo(0) }
        VoicePlaybackBus.release(id)
    }

    private fun onError() {
        stopTick()
        playing = false
        loadError = true
        VoicePlaybackBus.release(id)
    }

    private fun applyRate() {
        val mp = player ?: return
        if (!prepared) return
        // A queued start counts as wanting playback, so the pause below doesn't undo it during
        // onPrepared.
        val shouldBePlaying = playing || startWhenPrepared
        val result = runCatching { mp.playbackParams = PlaybackParams().setSpeed(rate) }
        // If the device rejects the speed, the player is left untouched.
        if (result.isFailure) return
        // Setting playback params may start the player; keep it paused if it shouldn't play.
        if (!shouldBePlaying && mp.isPlaying) {
            runCatching { mp.pause() }
        }
    }

    private fun startTick() {
        stopTick()
        // Runs in the scope given to the constructor, so cancelling that scope also stops polling.
        tickJob = scope.launch {
            while (isActive) {
                val mp = player
                if (mp != null && prepared) {
                    // A failed read keeps the last known position.
                    positionMs = runCatching { mp.currentPosition }.getOrDefault(positionMs)
                }
                delay(60)
            }
        }
    }

    private fun stopTick() {
        tickJob?.cancel()
        tickJob = null
    }

    private fun teardownPlayer() {
        stopTick()
        player?.let { mp ->
            mp.setOnPreparedListener(null)
            mp.setOnCompletionListener(null)
            mp.setOnErrorListener(null)
            runCatching { if (mp.isPlaying) mp.stop() }
            runCatching { mp.release() }
        }
        // Resets every player-bound flag so the next ensurePlayer starts clean; playing and
        // position are left to callers.
        player = null
        prepared = false
        startWhenPrepared = false
        pendingSeekMs = -1
    }

    /**
     * Unlike teardownPlayer, this also clears playing and gives up the bus claim.
     */
    fun dispose() {
        teardownPlayer()
        playing = false
        VoicePlaybackBus.release(id)
    }
}
