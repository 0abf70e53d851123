package io.evvitra.support.core.models

/**
 * A purchase picked from the loaded options, or [Other] for "not in the list".
 */
sealed interface PurchaseChoice {
    val key: String

    data class Purchase(val option: PurchaseOption) : PurchaseChoice {
        override val key: String get() = option.id
    }

    data object Other : PurchaseChoice {
        override val key: String get() = OTHER_KEY
    }

    companion object {
        const val OTHER_KEY = "__other__"

        /**
         * Rebuild a choice from a remembered [key] once the options have loaded.
         *
         * Returns null when the key is null or matches no purchase in [options].
         */
        fun fromKey(key: String?, options: PurchaseOptions?): PurchaseChoice? {
            if (key == null) return null
            // Checked before the purchase lookup, so a purchase whose id equals OTHER_KEY comes
            // back as Other.
            if (key == OTHER_KEY) return Other
            // Null options, or an id no longer listed, yield null rather than Other.
            return options?.purchases?.firstOrNull { it.id == key }?.let { Purchase(it) }
        }
    }
}
