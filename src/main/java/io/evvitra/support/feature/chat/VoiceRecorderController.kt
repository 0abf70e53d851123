package io.evvitra.support.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Управляет **записью** голосовых сообщений. [MediaRecorder] пишет в `.m4a`
 * (AAC в MP4-контейнере).
 *
 * Жизненный цикл одной записи:
 *  1. [start] → если `RECORD_AUDIO` ещё не дано, выставляется [needsPermission];
 *     затем готовится [MediaRecorder] в файл `cacheDir/voice/voice-…m4a`, берётся
 *     временный аудиофокус, в [scope] стартуют два цикла: таймер 10 Гц (длительность +
 *     предупреждение о пределе) и сэмплер амплитуды 10 Гц (живой бегущий waveform + полный
 *     буфер для превью).
 *  2. [stop] → `MediaRecorder.stop()` (бросает на коротких/пустых записях — ловится, файл
 *     удаляется), фокус отпускается, а запись с длительностью ≥ [MIN_DURATION_MS]
 *     превращается в [VoiceDraft] и переходит в [VoiceRecorderPhase.PREVIEW]; более короткая
 *     отбрасывается с кратковременной подсказкой «слишком короткое голосовое».
 *  3. [reset] → всё подчищается, фаза возвращается в [VoiceRecorderPhase.IDLE].
 *
 * Корутины работают на главном диспетчере, буферы меняются только из [scope].
 */
class VoiceRecorderController @Inject constructor(
    @ApplicationContext private val appContext: Context,
) {

    private val _phase = MutableStateFlow(VoiceRecorderPhase.IDLE)
    val phase: StateFlow<VoiceRecorderPhase> = _phase.asStateFlow()

    /** Длительность текущей записи в мс — тикает в [scope] пока `RECORDING`. */
    private val _elapsedMs = MutableStateFlow(0)
    val elapsedMs: StateFlow<Int> = _elapsedMs.asStateFlow()

    /** Последние [LIVE_BUFFER] сэмплов амплитуды для бегущего waveform-индикатора записи. */
    private val _liveLevels = MutableStateFlow<List<Int>>(emptyList())
    val liveLevels: StateFlow<List<Int>> = _liveLevels.asStateFlow()

    /** Истина в последние [WARNING_REMAINING_MS] мс до предела длительности. */
    private val _warning = MutableStateFlow(false)
    val warning: StateFlow<Boolean> = _warning.asStateFlow()

    /** Однократный всплеск подсказки «слишком короткое голосовое» (фаза возвращается в IDLE). */
    private val _tooShort = MutableStateFlow(false)
    val tooShort: StateFlow<Boolean> = _tooShort.asStateFlow()

    /** Готовый черновик для превью — ненулевой, пока фаза `PREVIEW`. */
    private val _draft = MutableStateFlow<VoiceDraft?>(null)
    val draft: StateFlow<VoiceDraft?> = _draft.asStateFlow()

    /** Тип ошибки — ненулевой, пока фаза `ERROR`. */
    private val _errorKind = MutableStateFlow<VoiceErrorUi?>(null)
    val errorKind: StateFlow<VoiceErrorUi?> = _errorKind.asStateFlow()

    /** Истина, когда [start] заблокирован отсутствием `RECORD_AUDIO`; результат запроса
     *  разрешения передаётся через [onPermissionResult]. */
    private val _needsPermission = MutableStateFlow(false)
    val needsPermission: StateFlow<Boolean> = _needsPermission.asStateFlow()

    /**
     * Read when the recorder is built and on every timer tick. A change during a recording moves
     * the timer's cutoff but not the recorder's own limit.
     */
    @Volatile
    var maxDurationSec: Int = DEFAULT_MAX_DURATION_SEC

    /**
     * SupervisorJob keeps one failing loop from cancelling the others. Main.immediate runs at once
     * when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var cancelled = false
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMs: Long = 0L

    // Скользящее окно полосок для живого индикатора + полный буфер под waveform-футпринт превью.
    private val liveBuf = ArrayDeque<Int>(LIVE_BUFFER)
    private val fullLevels = ArrayList<Int>()

    private var timerJob: Job? = null
    private var meterJob: Job? = null
    private var tooShortJob: Job? = null

    /**
     * When null, requesting and abandoning focus are skipped.
     */
    private val audioManager: AudioManager? =
        appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var focusRequest: AudioFocusRequest? = null

    /** Слушатель фокуса — останавливает запись при потере аудиофокуса. */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { focus ->
        when (focus) {
            // Any loss, including transient and duck, goes through stop(), so a long enough
            // recording still becomes a draft.
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> if (_phase.value == VoiceRecorderPhase.RECORDING) stop()
        }
    }

    /** Принимает результат системного запроса разрешения на запись. */
    fun onPermissionResult(granted: Boolean) {
        _needsPermission.value = false
        // A denial ends in ERROR with Denied rather than back in IDLE.
        if (granted) beginRecording() else fail(VoiceErrorUi.Denied)
    }

    /**
     * Начать запись. Если разрешение дано — сразу стартует. Если нет — выставляет
     * [needsPermission]; решение приходит через [onPermissionResult]. Вызов вне `IDLE` — no-op.
     */
    fun start() {
        // From ERROR, dismissError() must run first.
        if (_phase.value != VoiceRecorderPhase.IDLE) return
        _errorKind.value = null
        if (!hasRecordPermission()) {
            _needsPermission.value = true
            return
        }
        beginRecording()
    }

    /**
     * Останавливает запись. Если запись не короче [MIN_DURATION_MS], переходит в `PREVIEW`
     * черновиком; иначе отбрасывает с мигающим «слишком короткое голосовое». Вызов вне
     * `RECORDING` — no-op.
     */
    fun stop() {
        if (_phase.value != VoiceRecorderPhase.RECORDING) return
        finalizeRecording()
    }

    /** Сбрасывает всё (запись, черновик, ошибку, фазу); корректно в любой фазе. */
    fun reset() {
        cancelled = true
        // This deletes only a file still held in outputFile.
        teardownRecorder(deleteFile = true)
        _draft.value = null
        _elapsedMs.value = 0
        _liveLevels.value = emptyList()
        _warning.value = false
        _errorKind.value = null
        _needsPermission.value = false
        liveBuf.clear()
        fullLevels.clear()
        _phase.value = VoiceRecorderPhase.IDLE
    }

    /** Абортировать запись без сохранения файла. */
    fun cancel() = reset()

    /** Отбросить черновик. */
    fun discardPreview() = reset()

    /** Очистить ошибку и вернуть фазу из `ERROR` в IDLE. */
    fun dismissError() {
        _errorKind.value = null
        if (_phase.value == VoiceRecorderPhase.ERROR) _phase.value = VoiceRecorderPhase.IDLE
    }

    /** Освободить ресурсы рекордера и отменить всю работу. */
    fun dispose() {
        cancelled = true
        teardownRecorder(deleteFile = true)
        tooShortJob?.cancel()
        tooShortJob = null
        // After this, coroutines launched in scope no longer run, so the timer, meter and hint
        // loops stay inactive.
        scope.cancel()
    }

    // region recording lifecycle

    /** Настоящее начало захвата. Фаза RECORDING выставляется только после успешных
     * `prepare()` и `start()`. */
    private fun beginRecording() {
        cancelled = false
        _errorKind.value = null
        _elapsedMs.value = 0
        _warning.value = false
        _liveLevels.value = emptyList()
        liveBuf.clear()
        fullLevels.clear()

        // Creating the directory or pruning old files can throw, which ends in ERROR with Other.
        val file = try {
            newOutputFile()
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось создать файл записи", e)
            fail(VoiceErrorUi.Other)
            return
        }
        var r: MediaRecorder? = null
        val rec = try {
            r = buildRecorder(file)
            r.prepare()
            r.start()
            r
        } catch (e: Exception) {
            Log.w(TAG, "MediaRecorder.start() провалился", e)
            // recorder and outputFile are not assigned yet, so teardown and fail() would not
            // release the recorder or delete this file. Both happen here instead.
            runCatching { r?.release() }
            runCatching { file.delete() }
            fail(classifyStartError(e))
            return
        }
        recorder = rec
        outputFile = file
        // Set after start() succeeds, so elapsed time excludes prepare().
        startedAtMs = System.currentTimeMillis()
        requestAudioFocus()
        // RECORDING is set only after capture is running. The timer needs startedAtMs, and the
        // meter needs recorder, both assigned above.
        _phase.value = VoiceRecorderPhase.RECORDING
        startTimer()
        startMetering()
    }

    /** Настраивает рекордер AAC/m4a и ставит жёсткий лимит длины. */
    private fun buildRecorder(file: File): MediaRecorder {
        // The Context constructor exists from API 31 (S).
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(appContext)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioChannels(1)
        // Mono at 64 kbps is about 8 000 bytes per second, so a full 600 s recording is about 4.8
        // MB before container overhead.
        r.setAudioSamplingRate(SAMPLE_RATE_HZ)
        r.setAudioEncodingBitRate(BIT_RATE_BPS)
        r.setOutputFile(file.absolutePath)
        // Default 600 s gives 600 000 ms.
        r.setMaxDuration(maxDurationSec * 1000)
        r.setOnInfoListener { _, what, _ ->
            // По достижении лимита длительности финализируем запись.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED &&
                _phase.value == VoiceRecorderPhase.RECORDING
            ) {
                stop()
            }
        }
        return r
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (isActive) {
                // Elapsed time is taken from the wall clock rather than by counting ticks, so late
                // ticks do not shorten the duration.
                val elapsed = (System.currentTimeMillis() - startedAtMs).toInt()
                _elapsedMs.value = elapsed
                val remainingMs = (maxDurationSec * 1000) - elapsed
                // With the default 600 s, this turns true once elapsed reaches 590 000 ms.
                _warning.value = remainingMs <= WARNING_REMAINING_MS
                if (elapsed >= maxDurationSec * 1000) {
                    // Страховка поверх MediaRecorder's onInfo, если тот ни разу не выстрелил.
                    stop()
                    break
                }
                delay(TIMER_TICK_MS)
            }
        }
    }

    private fun startMetering() {
        meterJob?.cancel()
        meterJob = scope.launch {
            while (isActive) {
                // The loop ends once stopAndReleaseRecorder clears recorder.
                val r = recorder ?: break
                // A failed amplitude read counts as silence (level 0).
                val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
                val level = amplitudeToLevel(amp)
                liveBuf.addLast(level)
                // This keeps the last 48 samples, 4.8 s at a 100 ms poll. fullLevels keeps every
                // sample: 6 000 for a 600 s recording.
                while (liveBuf.size > LIVE_BUFFER) liveBuf.removeFirst()
                // A fresh list each tick, because liveBuf is mutated in place.
                _liveLevels.value = liveBuf.toList()
                fullLevels.add(level)
                delay(METER_POLL_MS)
            }
        }
    }

    private fun finalizeRecording() {
        val durationMs = if (startedAtMs > 0) {
            (System.currentTimeMillis() - startedAtMs).toInt()
        } else 0

        // Ресэмплим полный лог сэмплов в сжатый waveform-футпринт, который рендерит бабл.
        val footprint = downsampleWaveform(fullLevels, WAVEFORM_BUCKETS)

        // `MediaRecorder.stop()` завершает `.m4a`-контейнер.
        val file = outputFile
        // The loops are cancelled first so neither polls the recorder nor re-enters stop() while
        // it is released.
        stopTimersAndMeter()
        // With false, the file survives unless stop() threw, which is what lets it become a draft.
        stopAndReleaseRecorder(deleteOnFailure = false)
        abandonAudioFocus()

        // A stop() failure has already deleted the file, so exists() rejects it here even when the
        // duration is long enough.
        val usable = durationMs >= MIN_DURATION_MS &&
            file != null && file.exists() && file.length() > 0L
        if (usable) {
            _draft.value = VoiceDraft(file = file, durationMs = durationMs, waveform = footprint)
            // Ownership of the file passes to the draft. Clearing outputFile keeps a later
            // reset(), fail() or dispose() from deleting the draft's file through
            // stopAndReleaseRecorder.
            outputFile = null // владение перешло черновику
            liveBuf.clear()
            fullLevels.clear()
            _liveLevels.value = emptyList()
            _warning.value = false
            _phase.value = VoiceRecorderPhase.PREVIEW
        } else {
            file?.let { runCatching { it.delete() } }
            outputFile = null
            liveBuf.clear()
            fullLevels.clear()
            _liveLevels.value = emptyList()
            _elapsedMs.value = 0
            _warning.value = false
            _phase.value = VoiceRecorderPhase.IDLE
            // A zero duration (no recorded start time) drops the recording without the hint.
            if (durationMs in 1..999) flashTooShort()
        }
    }

    /** Показать кратковременную подсказку после записи короче порога. */
    private fun flashTooShort() {
        tooShortJob?.cancel()
        _tooShort.value = true
        tooShortJob = scope.launch {
            delay(TOO_SHORT_HINT_MS)
            _tooShort.value = false
        }
    }

    /** Перейти в `ERROR` с указанной причиной, удалив незавершённую запись. */
    private fun fail(kind: VoiceErrorUi) {
        cancelled = true
        teardownRecorder(deleteFile = true)
        _draft.value = null
        _elapsedMs.value = 0
        _liveLevels.value = emptyList()
        _warning.value = false
        liveBuf.clear()
        fullLevels.clear()
        _errorKind.value = kind
        _phase.value = VoiceRecorderPhase.ERROR
    }

    // region teardown

    private fun teardownRecorder(deleteFile: Boolean) {
        stopTimersAndMeter()
        stopAndReleaseRecorder(deleteOnFailure = deleteFile)
        abandonAudioFocus()
    }

    private fun stopTimersAndMeter() {
        timerJob?.cancel()
        timerJob = null
        meterJob?.cancel()
        meterJob = null
    }

    private fun stopAndReleaseRecorder(deleteOnFailure: Boolean) {
        val r = recorder
        // recorder is cleared before stop() so the meter loop and repeated teardowns see no
        // recorder.
        recorder = null
        var stopFailed = false
        if (r != null) {
            try {
                r.stop()
            } catch (e: Exception) {
                // `stop()` бросает на коротких или пустых записях; такой файл удаляется.
                Log.d(TAG, "MediaRecorder.stop() бросил (короткая/пустая запись)", e)
                stopFailed = true
            }
            // reset() and release() are guarded separately so a failure in one still runs the
            // other.
            runCatching { r.reset() }
            runCatching { r.release() }
        }
        val file = outputFile
        // deleteOnFailure = true deletes even a complete file. false deletes only when stop()
        // threw.
        if (file != null && (deleteOnFailure || stopFailed)) {
            runCatching { file.delete() }
            outputFile = null
        }
    }

    // endregion

    // region audio focus

    private fun requestAudioFocus() {
        val am = audioManager ?: return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(focusListener)
            .build()
        focusRequest = req
        // The request result is ignored; recording continues whether or not focus is granted.
        runCatching { am.requestAudioFocus(req) }
    }

    private fun abandonAudioFocus() {
        val am = audioManager ?: return
        val req = focusRequest ?: return
        // Cleared before abandoning so repeated calls do nothing.
        focusRequest = null
        runCatching { am.abandonAudioFocusRequest(req) }
    }

    private fun hasRecordPermission(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // endregion

    // region helpers

    /** `cacheDir/voice/voice-<ts>.m4a`. Файлы старше 24 ч очищаются при каждом создании,
     *  чтобы отброшенные записи не копились. */
    private fun newOutputFile(): File {
        val dir = File(appContext.cacheDir, "voice").apply { mkdirs() }
        // 86 400 000 ms = 24 × 60 × 60 × 1000.
        val cutoff = System.currentTimeMillis() - 86_400_000L // 24 ч
        dir.listFiles()?.forEach {
            if (it.isFile && it.lastModified() < cutoff) it.delete()
        }
        return File(dir, "voice-${System.currentTimeMillis()}.m4a")
    }

    private fun classifyStartError(@Suppress("UNUSED_PARAMETER") e: Exception): VoiceErrorUi =
        VoiceErrorUi.Other

    // endregion

    companion object {
        private const val TAG = "VoiceRecorder"

        const val MIN_DURATION_MS = 1_000
        const val DEFAULT_MAX_DURATION_SEC = 10 * 60
        const val WARNING_REMAINING_MS = 10_000

        const val SAMPLE_RATE_HZ = 44_100
        const val BIT_RATE_BPS = 64_000

        const val TIMER_TICK_MS = 100L
        const val METER_POLL_MS = 100L
        const val LIVE_BUFFER = 48
        const val WAVEFORM_BUCKETS = 64
        const val TOO_SHORT_HINT_MS = 2_500L

        /**
         * Мапит сырой сэмпл [MediaRecorder.getMaxAmplitude] (0…32767) на 0…100 в
         * логарифмической шкале; нижняя граница шкалы — −60 дБ от пика.
         */
        internal fun amplitudeToLevel(amplitude: Int): Int {
            // Clamping to at least 1 avoids log10(0). Examples: 32767 gives 0 dB and level 100;
            // 328 gives about −40 dB and level 33; 32 or less falls below −60 dB and gives 0.
            val clamped = amplitude.coerceAtLeast(1).coerceAtMost(32767)
            val db = 20.0 * kotlin.math.log10(clamped / 32767.0)
            val norm = ((db + 60.0) / 60.0) * 100.0
            return norm.coerceIn(0.0, 100.0).toInt()
        }

        /**
         * Ресэмплит [levels] в ровно [buckets] значений, усредняя каждый подряд бин. Короткие
         * входы возвращаются копией. Пустой вход — пустой результат.
         */
        internal fun downsampleWaveform(levels: List<Int>, buckets: Int): List<Int> {
            if (levels.isEmpty() || buckets <= 0) return emptyList()
            // Inputs no longer than buckets come back unchanged, so the footprint can hold fewer
            // than buckets values.
            if (levels.size <= buckets) return levels.toList()
            val out = ArrayList<Int>(buckets)
            val n = levels.size
            for (i in 0 until buckets) {
                // Long math keeps i * n from overflowing Int. Example with n = 100 and buckets =
                // 64: bucket 0 is [0, 1) and bucket 1 is [1, 3), so each bin averages one or two
                // samples.
                val start = (i.toLong() * n / buckets).toInt()
                val end = ((i + 1).toLong() * n / buckets).toInt().coerceAtMost(n)
                if (end <= start) {
                    out.add(levels[start.coerceAtMost(n - 1)])
                    continue
                }
                var sum = 0
                for (j in start until end) sum += levels[j]
                out.add(sum / (end - start))
            }
            return out
        }
    }
}
