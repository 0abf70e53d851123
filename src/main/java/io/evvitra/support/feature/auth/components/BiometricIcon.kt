/*
 * Maps a biometric kind reported by BiometricService to one of two design-system glyphs and draws
 * it through DSIconView at the requested size, reading the palette from the composition.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette

/**
 * Платформенный biometric-glyph.
 *
 *   FACE        → FaceId
 *   FINGERPRINT → TouchId
 *   IRIS        → TouchId
 *   NONE        → FaceId
 *
 * По умолчанию рендерится в accent-цвете палитры, если [color] не задан.
 */
@Composable
fun BiometricIcon(
    kind: BiometricService.Kind,
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    color: Color? = null,
) {
    val c = LocalPalette.current
    // The when is used as a value, so it must cover every Kind. Adding a new kind stops
    // compilation until it is mapped here.
    val icon = when (kind) {
        BiometricService.Kind.FINGERPRINT -> DSIcon.TouchId
        BiometricService.Kind.IRIS -> DSIcon.TouchId
        BiometricService.Kind.FACE -> DSIcon.FaceId
        BiometricService.Kind.NONE -> DSIcon.FaceId
    }
    // Any non-null color wins, even a transparent one. The palette accent is used only when color
    // is null.
    DSIconView(
        icon = icon,
        size = size,
        tint = color ?: c.accent,
        modifier = modifier,
    )
}
