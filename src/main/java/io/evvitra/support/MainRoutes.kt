package io.evvitra.support

/** Маршруты табов. */
object MainRoutes {
    const val NOTIFICATIONS = "tab/notifications"
    const val ACTIVITY = "tab/activity"
    const val TICKETS = "tab/tickets"
    const val SETTINGS = "tab/settings"

    /** Полный набор табов. */
    val tabs = listOf(NOTIFICATIONS, ACTIVITY, TICKETS, SETTINGS)

    /** Маршрут чата. Аргумент — id тикета. */
    const val CHAT = "chat/{ticketId}"
    /**
     * Fills CHAT's {ticketId}. For example, chat("17") gives "chat/17". The id is inserted
     * unescaped.
     */
    fun chat(ticketId: String) = "chat/$ticketId"
}
