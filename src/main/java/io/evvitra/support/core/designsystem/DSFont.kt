/*
 * Shared Compose text styles as fixed TextStyle values: size, line height and sometimes weight or
 * family. No colour is set on any of them, so callers add it.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Type scale. Colours are left to the caller.
 */
object DSFont {
    val screenTitle = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold)
    val heading = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val listTitle = TextStyle(fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold)
    /**
     * No weight is set here or on input, small and caption, so weight comes from whatever style
     * this one is merged with.
     */
    val body = TextStyle(fontSize = 15.sp, lineHeight = 21.sp)
    val input = TextStyle(fontSize = 16.sp, lineHeight = 22.sp)
    val button = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
    val nickname = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold)
    val small = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    /**
     * Monospace gives every character the same advance width.
     */
    val codeCell = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    /**
     * This is the smallest style in the scale: 10 sp with a 12 sp line.
     */
    val tabLabel = TextStyle(fontSize = 10.sp, lineHeight = 12.sp, fontWeight = FontWeight.Medium)
    val badge = TextStyle(fontSize = 11.sp, lineHeight = 13.sp, fontWeight = FontWeight.Bold)
}
