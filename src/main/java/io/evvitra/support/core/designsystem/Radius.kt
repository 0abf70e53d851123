/*
 * Fixed dp corner radii, a general scale plus two component-specific sizes.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.ui.unit.dp

/**
 * Corner radius scale.
 */
object Radius {
    val sm = 8.dp
    val md = 10.dp
    val lg = 12.dp
    val xl = 14.dp
    val xxl = 16.dp
    val tabBar = 24.dp
    val fab = 25.dp
}
