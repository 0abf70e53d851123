package io.evvitra.support.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow adapting an upstream voice-recorder phase stream to `phase == RECORDING`. */
class RecordingPhaseFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<VoiceRecorderPhase>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every upstream phase yields a value, so repeated non-recording phases emit false
        // repeatedly.
        upstream.collect { p -> collector.emit(p == VoiceRecorderPhase.RECORDING) }
    }
}
