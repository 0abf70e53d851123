/*
 * Function object that makes the captured message the view model's reply target when invoked.
 */
package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.TicketMessage

/** @suppress Internal bridge callback. */
internal class ReplyToAction(
    private val viewModel: ChatViewModel,
    private val message: TicketMessage,
) : () -> Unit {
    override fun invoke() {
        viewModel.setReplyTo(message)
    }
}
