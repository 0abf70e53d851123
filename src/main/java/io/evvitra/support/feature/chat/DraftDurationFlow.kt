package io.evvitra.support.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream flow to Int values through a wrapping collector. */
class DraftDurationFlow(
    private val upstream: Flow<VoiceDraft?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect call builds a fresh wrapping collector, so separate collections never
        // share collector state.
        upstream.collect(DraftDurationCollector(collector))
    }
}
