package io.evvitra.support.core.socket

import kotlinx.serialization.Serializable

/** Payload of [SocketListen.messagesRead]. */
@Serializable
data class MessagesReadPayload(val ticketId: String, val reader: String, val lastReadAt: String)
