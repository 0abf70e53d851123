/*
 * Chooses the dark or light palette from the mode, following the OS setting when the mode is
 * SYSTEM, and provides it to content through LocalPalette.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun SupportTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    val palette = when (mode) {
        ThemeMode.SYSTEM -> if (isSystemInDarkTheme()) DarkPalette else LightPalette
        ThemeMode.DARK -> DarkPalette
        ThemeMode.LIGHT -> LightPalette
    }
    CompositionLocalProvider(LocalPalette provides palette, content = content)
}
