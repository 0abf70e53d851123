/*
 * Maps lowercase role codes to staff titles. parse returns null for null or any string that
 * doesn't match exactly.
 */
package io.evvitra.support.core.models

/**
 * Роли оператора поддержки.
 */
enum class StaffTitle(val code: String) {
    OWNER("owner"),
    SENIOR_OPERATOR("senior_operator"),
    OPERATOR("operator"),
    TRAINEE("trainee");

    companion object {
        fun parse(raw: String?): StaffTitle? = entries.firstOrNull { it.code == raw }
    }
}
