/*
 * Holds incoming event names as constants so handlers match the server's strings exactly; each
 * value equals its constant name, with one exception.
 */
package io.evvitra.support.core.socket

/** Socket.IO event names this service dispatches. */
object SocketListen {
    const val receiveMessage = "receiveMessage"
    const val ticketClosed = "ticketClosed"
    const val ticketReady = "ticketReady"
    /**
     * This wire name uses a colon-separated form, so it differs from the constant name.
     */
    const val notificationCreated = "notification:created"
    const val supportRestricted = "supportRestricted"
    const val forceLogout = "forceLogout"
    const val messagesRead = "messagesRead"
    const val userTyping = "userTyping"
    const val messageDeleted = "messageDeleted"
    const val messageTranscript = "messageTranscript"
}
