package io.evvitra.support.core.models

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Pure logic behind the purchase search field: local filtering and display formatting.
 */
object PurchaseSearch {

    val ERROR_CODES = setOf("PURCHASE_NOT_FOUND", "PURCHASES_UNLINKED", "PURCHASES_UNAVAILABLE")

    // Lowercases and treats the Cyrillic yo as ye.
    private fun fold(s: String) = s.lowercase().replace('\u0451', '\u0435')

    /**
     * Client-side search by product name, offer label or order number; every whitespace-separated
     * term must match. Empty query -> whole list.
     */
    fun filter(options: List<PurchaseOption>, query: String): List<PurchaseOption> {
        // Leading whitespace leaves an empty first term (" mug" splits to "", "mug"), so empty
        // terms are dropped.
        val terms = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return options
        return options.filter { option ->
            val haystack = fold("${option.productName} ${option.offerLabel.orEmpty()} ${option.id}")
            // Substring match on folded text: "pro 42" matches name "Pro plan" with id "A42".
            terms.all { it in haystack }
        }
    }

    /** Last 8 characters of ids longer than 10; shorter ids are returned as they are. */
    fun shortOrderNumber(id: String): String =
        if (id.length > 10) id.takeLast(8) else id

    // Formats an ISO-8601 instant as dd.MM.yyyy in `zone`; null when blank or unparsable.
    fun formatDate(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? =
        iso?.takeIf { it.isNotBlank() }?.let {
            // Instant.parse needs an offset or Z, and any parse failure becomes null instead of
            // throwing.
            runCatching { DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(zone).format(Instant.parse(it)) }.getOrNull()
        }

    /** "<offer> · <dd.MM.yyyy> · #<short order number>". Missing parts are skipped. */
    fun meta(option: PurchaseOption, zone: ZoneId = ZoneId.systemDefault()): String =
        listOfNotNull(
            option.offerLabel,
            formatDate(option.createdAt, zone),
            "#${shortOrderNumber(option.id)}",
        ).joinToString(" \u00b7 ")
}
