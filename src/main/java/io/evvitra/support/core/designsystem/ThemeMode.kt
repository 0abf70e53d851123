package io.evvitra.support.core.designsystem

/**
 * Appearance preference. `SYSTEM` mirrors the OS dark/light setting at
 * runtime; the other two cases override the OS.
 */
enum class ThemeMode(val storageValue: String) {
    /**
     * storageValue strings are persisted, and renaming one makes existing stored choices fall back
     * to SYSTEM.
     */
    SYSTEM("system"),
    DARK("dark"),
    LIGHT("light");

    companion object {
        /**
         * Null or unknown values map to SYSTEM.
         */
        fun fromStorage(raw: String?): ThemeMode =
            entries.firstOrNull { it.storageValue == raw } ?: SYSTEM
    }
}
