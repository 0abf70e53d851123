package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.TicketMessage

/**
 * What the user last long-pressed: the message and the bounds of its
 * bubble ([anchor]).
 */
data class MessageContextTarget(
    val message: TicketMessage,
    val anchor: androidx.compose.ui.geometry.Rect,
)
