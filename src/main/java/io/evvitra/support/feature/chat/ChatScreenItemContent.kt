package io.evvitra.support.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import io.evvitra.support.core.models.TicketMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChatScreenItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<TicketMessage>,
    viewModel: ChatViewModel,
    reversed: List<TicketMessage>,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    highlightedId: MutableState<String?>,
    contextTarget: MutableState<TicketMessage?>,
    viewerItem: MutableState<TicketMessage?>,
) {
        val msg = items[index]
        val isMine = msg.senderID == viewModel.userID
        // Keyed on viewModel so the bound references stay the same across recompositions of this
        // item.
        val onReact = remember(viewModel) { viewModel::toggleReaction }
        val onReply = remember(viewModel) { viewModel::startReply }
        val onContext = remember(msg) { { _: Any? -> contextTarget.value = msg } }
        val onView = remember(msg) { { _: Any? -> viewerItem.value = msg } }
        val onDelete = remember(viewModel, msg) { { viewModel.deleteMessage(msg) } }
        // Scrolls the list to the referenced message and highlights it
        val onScroll = remember(reversed, coroutineScope, listState) {
            { targetId: String ->
                val target = reversed.indexOfFirst { it._id == targetId }
                // indexOfFirst gives -1 when no message has targetId, so the tap then neither
                // highlights nor scrolls.
                if (target >= 0) {
                    highlightedId.value = targetId
                    // The highlight is set before scrolling starts. target is a position in
                    // reversed, so reversed must match the list's item order.
                    coroutineScope.launch { listState.animateScrollToItem(target) }
                }
            }
        }
        val isHighlighted = msg._id == highlightedId.value
        MessageBubble(msg, isMine, onReact, onContext, onView, onDelete, onScroll, onReply, isHighlighted)
    }
