/*
 * Internal data class that pairs a url with its TicketMessage.
 */
package io.evvitra.support.feature.chat

import io.evvitra.support.core.models.TicketMessage

internal data class ViewerItem(val url: String, val message: TicketMessage)
