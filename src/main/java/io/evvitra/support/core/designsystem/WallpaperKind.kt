/*
 * Maps wallpaper styles to string ids. fromId returns Minimal for a null or unrecognised id.
 */
package io.evvitra.support.core.designsystem

enum class WallpaperKind(val id: String) {
    Minimal("minimal"),
    Grid("grid"),
    Glow("glow"),
    Classic("classic");

    companion object {
        val Default: WallpaperKind = Minimal
        fun fromId(raw: String?): WallpaperKind =
            entries.firstOrNull { it.id == raw } ?: Default
    }
}
