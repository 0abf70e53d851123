/*
 * Fixed dp gaps: a general scale in steps of four, then sizes tied to particular layouts.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.ui.unit.dp

/**
 * Spacing scale.
 */
object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp

    val listRowV = 14.dp
    val listRowH = 16.dp
    val messageGap = 6.dp
    val codeCellGap = 10.dp
}
