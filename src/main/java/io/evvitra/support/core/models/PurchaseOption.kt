/*
 * One loaded purchase; PurchaseSearch.meta leaves out offerLabel or createdAt when they are null.
 */
package io.evvitra.support.core.models

data class PurchaseOption(
    val id: String,
    val productName: String,
    val offerLabel: String?,
    val createdAt: String?,
)
