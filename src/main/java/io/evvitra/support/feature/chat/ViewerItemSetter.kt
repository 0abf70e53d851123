/*
 * Stores the given image URL with the captured message in viewerItem state, so the viewer opens on
 * it.
 */
package io.evvitra.support.feature.chat

import androidx.compose.runtime.MutableState
import io.evvitra.support.core.models.TicketMessage

/** @suppress Internal bridge callback. */
internal class ViewerItemSetter(
    private val message: TicketMessage,
    private val viewerItem: MutableState<ViewerItem?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Replaces any previous viewer value.
        viewerItem.value = ViewerItem(url, message)
    }
}
