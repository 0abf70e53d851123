package io.evvitra.support.feature.notifications

/**
 * Widths of the title and the two text lines of a skeleton placeholder row.
 */
internal data class SkeletonWidths(
    val title: Float,
    val line1: Float,
    val line2: Float,
)
