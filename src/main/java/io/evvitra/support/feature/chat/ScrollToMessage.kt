package io.evvitra.support.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Scrolls to the message, highlights it briefly and clears the highlight
 * afterwards unless another message was highlighted in the meantime.
 */
internal suspend fun scrollToMessage(
    listState: LazyListState,
    index: Int,
    id: String,
    highlightedId: MutableState<String?>,
) {
    listState.animateScrollToItem(index)
    highlightedId.value = id
    delay(1600)
    // A newer jump may have set another id during the delay; clear only our own highlight.
    if (highlightedId.value == id) highlightedId.value = null
}
