/*
 * Legal pages, each with the path slug that LegalPages appends to its base URL.
 */
package io.evvitra.support.feature.settings

enum class LegalPage(val slug: String) {
    Terms("terms"),
    Privacy("privacy"),
    Support("support"),
}
