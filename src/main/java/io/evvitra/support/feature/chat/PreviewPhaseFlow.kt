package io.evvitra.support.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow adapting an upstream voice-recorder phase stream to `phase == PREVIEW`. */
class PreviewPhaseFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<VoiceRecorderPhase>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream phase emits one value; every phase other than PREVIEW maps to false.
        upstream.collect { p -> collector.emit(p == VoiceRecorderPhase.PREVIEW) }
    }
}
