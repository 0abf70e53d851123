/*
 * Function object that records the captured message, together with the frame it receives, as the
 * current context target in shared Compose state.
 */
package io.evvitra.support.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import io.evvitra.support.core.models.TicketMessage

/** @suppress Internal bridge callback. */
internal class ContextTargetSetter(
    private val message: TicketMessage,
    private val contextTarget: MutableState<MessageContextTarget?>,
) : (Rect) -> Unit {
    override fun invoke(frame: Rect) {
        // Each call replaces any earlier target, and writing the MutableState makes its readers
        // recompose.
        contextTarget.value = MessageContextTarget(message, frame)
    }
}
