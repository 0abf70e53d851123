/*
 * Serializable summary of a past ticket, with dates kept as strings.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

/** Прошлый тикет */
@Serializable
data class ClosedTicketItem(
    val _id: String,
    val issue: String,
    val status: String,
    val closedAt: String,
    val createdAt: String
) {
    /**
     * Read-only alias returning the serialized _id.
     */
    val id: String
        get() = _id
}
