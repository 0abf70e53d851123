package io.evvitra.support.feature.chat

import kotlinx.coroutines.flow.FlowCollector

/** [FlowCollector] mapping each voice draft to its duration (0 when null). */
class DraftDurationCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<VoiceDraft?> {
    override suspend fun emit(value: VoiceDraft?) {
        // A null draft reports 0, the same as a zero-length draft.
        collector.emit(value?.durationMs ?: 0)
    }
}
