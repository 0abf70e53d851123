/*
 * Jumps to a message by id: it finds the message's position in the reversed list, then launches
 * scrollToMessage to scroll to it and highlight it.
 */
package io.evvitra.support.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import io.evvitra.support.core.models.TicketMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** @suppress Internal bridge callback. */
internal class MessageJumpHandler(
    private val reversed: List<TicketMessage>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // The position goes straight to animateScrollToItem, so it matches only if the list
        // displays messages in this reversed order.
        val i = reversed.indexOfFirst { it._id == id }
        // An unknown id gives -1 and is silently ignored.
        if (i >= 0) {
            scope.launch { scrollToMessage(listState, i, id, highlightedId) }
        }
    }
}
