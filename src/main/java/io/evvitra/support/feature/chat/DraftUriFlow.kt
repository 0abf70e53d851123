package io.evvitra.support.feature.chat

import android.net.Uri
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow adapting an upstream voice-draft stream to its `file://` URI (or null). */
class DraftUriFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<VoiceDraft?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A null draft emits null instead of being skipped, so collectors see the draft cleared.
        upstream.collect { d -> collector.emit(d?.let { Uri.fromFile(it.file).toString() }) }
    }
}
