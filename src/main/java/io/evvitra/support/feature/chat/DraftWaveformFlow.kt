package io.evvitra.support.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow adapting an upstream voice-draft stream to its waveform (empty when null). */
class DraftWaveformFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<VoiceDraft?>,
) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        // A cleared draft emits an empty list, so collectors never receive a null waveform.
        upstream.collect { d -> collector.emit(d?.waveform ?: emptyList()) }
    }
}
