package io.evvitra.support.feature.notifications

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Compose-лямбда для [NotificationsScreen]: элемент списка с пустым
 * состоянием на всю высоту родителя и отступом 96dp снизу.
 */
object ComposableSingletonsNotificationsScreenKt {
    /**
     * The LazyItemScope receiver is what makes fillParentMaxSize available, sizing the empty state
     * to the list viewport.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit =
        {
            NotificationsEmptyState(
                modifier =
                    Modifier
                        .fillParentMaxSize()
                        .padding(bottom = 96.dp),
            )
        }
}
