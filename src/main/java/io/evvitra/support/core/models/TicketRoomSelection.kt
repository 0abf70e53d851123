package io.evvitra.support.core.models

/**
 * Tracks which support ticket is selected.
 *
 * chatId is the chat that is actually open. The list ticket is only a fallback used while no
 * chat is open.
 */
class TicketRoomSelection {
    private var listTicketId: String? = null
    private var chatId: String? = null

    /**
     * An open chat takes priority, and the list ticket applies only while chatId is null.
     */
    val preferredTicketId: String?
        get() = synchronized(this) { chatId ?: listTicketId }

    val activeChatId: String?
        get() = synchronized(this) { chatId }

    @Synchronized
    fun watchList(id: String?) {
        listTicketId = id
    }

    @Synchronized
    fun enterChat(id: String) {
        chatId = id
    }

    @Synchronized
    fun leaveChat(id: String) {
        // A late leave from an earlier chat must not clear a newer chat entered since.
        if (chatId == id) {
            chatId = null
        }
    }

    @Synchronized
    fun clear() {
        listTicketId = null
        chatId = null
    }
}
