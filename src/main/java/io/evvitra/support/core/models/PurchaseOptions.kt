/*
 * Pairs a load status with its list of purchases.
 */
package io.evvitra.support.core.models

data class PurchaseOptions(
    val status: PurchaseOptionsStatus,
    val purchases: List<PurchaseOption>,
) {
    companion object {
        /**
         * Shared fallback value: UNAVAILABLE status with an empty list.
         */
        val Unavailable = PurchaseOptions(PurchaseOptionsStatus.UNAVAILABLE, emptyList())
    }
}
