package io.evvitra.support.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/** Animates the list back to its first item. */
internal suspend fun scrollToTop(listState: LazyListState) {
    // Suspends until the animation ends, so callers need a coroutine scope.
    listState.animateScrollToItem(0)
}
