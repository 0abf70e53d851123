package io.evvitra.support.core.models

enum class PurchaseOptionsStatus(val code: String) {
    OK("ok"),
    UNLINKED("unlinked"),
    UNAVAILABLE("unavailable");

    companion object {
        /** Unknown or missing code maps to UNAVAILABLE instead of throwing. */
        fun parse(raw: String?): PurchaseOptionsStatus =
            entries.firstOrNull { it.code == raw } ?: UNAVAILABLE
    }
}
