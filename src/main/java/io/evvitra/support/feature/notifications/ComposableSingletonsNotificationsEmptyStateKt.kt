/*
 * Holds one stored composable lambda that draws TitleBlock.
 */
package io.evvitra.support.feature.notifications

import androidx.compose.runtime.Composable

/**
 * Compose-лямбда для [NotificationsEmptyState], вызывающая [TitleBlock].
 */
object ComposableSingletonsNotificationsEmptyStateKt {
    /**
     * Initialized once with the object, so every read returns the same lambda instance.
     */
    val titleBlockContent: @Composable () -> Unit =
        {
            TitleBlock()
        }
}
