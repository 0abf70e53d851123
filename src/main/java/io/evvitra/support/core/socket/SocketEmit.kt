/*
 * Holds outgoing event name strings; each constant's value matches its own name.
 */
package io.evvitra.support.core.socket

/** What we emit. */
object SocketEmit {
    const val joinTicket = "joinTicket"
    const val typing = "typing"
    const val sendMessage = "sendMessage"
    const val chatPresence = "chatPresence"
}
