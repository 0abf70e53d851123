package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

// ─── Voice message metadata ───────────────────────────────────────────────────

@Serializable
data class VoiceMeta(
    val url: String,
    val durationMs: Int = 0,
    val waveform: List<Int> = emptyList(),
    val transcriptStatus: TranscriptStatus = TranscriptStatus.NONE,
)
