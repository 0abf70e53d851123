package io.evvitra.support.feature.notifications

import androidx.lifecycle.ViewModel
import javax.inject.Inject

/**
 * Exposes the injected [NotificationsStore] to the notifications screen.
 */
class NotificationsViewModel @Inject constructor(
    val store: NotificationsStore,
) : ViewModel()
