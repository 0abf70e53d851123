/*
 * Renders a full-screen chat background by reading the current palette from a composition local
 * and painting one of four styles onto a Canvas. Palettes whose base colour has a luminance above
 * 0.5 count as light and get lower opacities. Minimal and Grid scale the logo path from a
 * 1080-unit reference square into place with nested transforms, while Glow fades accent colour
 * inward from each edge. Sizing for Minimal and Grid derives from the canvas's shorter side, so a
 * zero-sized canvas gets only the base fill.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * Chat wallpaper drawn over the active palette's base surface.
 * [WallpaperKind.Classic] draws only the base fill.
 *
 * Minimal and Grid use the brand's [LogoPathData] geometry; Glow draws four
 * linear gradient bands along the edges from the palette's accent.
 */
@Composable
fun ChatWallpaper(
    kind: WallpaperKind,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val isLight = palette.bgBase.luminance() > 0.5f
    val glowOpacity = if (isLight) 0.12f else 0.15f
    Canvas(modifier.fillMaxSize()) {
        // Paint the base surface first.
        drawRect(color = palette.bgBase)
        // Shorter side of the canvas, so the motifs keep their proportions in both orientations; a
        // 400×800 canvas gives 400.
        val refSize = min(size.width, size.height)
        // An empty canvas stops here, before any motif scale can become zero.
        if (refSize <= 0f) return@Canvas
        // Pushes the Minimal mark partly past the bottom-right edge.
        val overflow = refSize * 0.15f

        when (kind) {
            WallpaperKind.Classic -> {
                // No-op: the base fill painted above is the whole wallpaper.
            }

            WallpaperKind.Minimal -> {
                // Single mark anchored bottom-right, rotated -15°.
                val motifSize = refSize * 0.85f
                // With refSize 400 on a 400-wide canvas, motifSize is 340 and overflow 60, so tx =
                // 400 - 340 + 60 = 120 and the mark's right edge lands 60 px past the border.
                val tx = size.width - motifSize + overflow
                val ty = size.height - motifSize + overflow
                val scale = motifSize / 1080f
                withTransform({
                    // The pivot is the motif square's centre in canvas coordinates, so the mark
                    // turns about its own middle rather than the canvas origin.
                    rotate(degrees = -15f, pivot = Offset(tx + motifSize / 2f, ty + motifSize / 2f))
                    translate(left = tx, top = ty)
                }) {
                    // The inner scale maps 1080 path units onto motifSize, and the gradient is
                    // given in the same units, so it always runs corner to corner across the mark.
                    withTransform({ scale(scale, scale, Offset.Zero) }) {
                        drawPath(
                            path = LogoPathData.composePath,
                            brush = Brush.linearGradient(
                                colors = listOf(palette.accent, palette.accentPressed),
                                start = Offset.Zero,
                                end = Offset(1080f, 1080f),
                            ),
                            alpha = if (isLight) 0.13f else 0.17f,
                        )
                    }
                }
            }

            WallpaperKind.Grid -> {
                // Spacing never drops below 48 dp; with refSize 400 it is 160 px.
                val spacing = max(48.dp.toPx(), refSize * 0.4f)
                // With refSize 400 this gives 22 px, the inset on each side of a cell, leaving
                // usable = 160 - 44 = 116 px for the mark.
                val motifSize = max(6.dp.toPx(), refSize * 0.055f)
                val usable = spacing - motifSize * 2f
                // If the insets eat the whole cell, the grid is skipped and only the base fill
                // shows.
                if (usable > 0f) {
                    val alpha = if (isLight) 0.07f else 0.10f
                    val scale = usable / 1080f
                    var y = 0f
                    // Tiling starts at the origin and continues while a cell starts inside the
                    // canvas, so the last row and column may be clipped.
                    while (y < size.height) {
                        var x = 0f
                        while (x < size.width) {
                            withTransform({
                                translate(left = x + motifSize, top = y + motifSize)
                                scale(scale, scale, Offset.Zero)
                            }) {
                                drawPath(
                                    path = LogoPathData.composePath,
                                    color = palette.accent,
                                    alpha = alpha,
                                )
                            }
                            x += spacing
                        }
                        y += spacing
                    }
                }
            }

            WallpaperKind.Glow -> {
                // The band depth is fixed at 80 dp regardless of canvas size, and the corners
                // receive two overlapping bands and so look brighter.
                val edge = 80.dp.toPx()
                val glow = palette.accent.copy(glowOpacity)
                // Top + bottom vertical bands.
                drawRect(
                    brush = Brush.verticalGradient(listOf(glow, Color.Transparent), 0f, edge),
                    topLeft = Offset.Zero,
                    size = androidx.compose.ui.geometry.Size(size.width, edge),
                )
                // The gradient start and end are absolute canvas coordinates, so the fade runs
                // from transparent at the inner edge to full glow at the border.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.Transparent, glow),
                        size.height - edge,
                        size.height,
                    ),
                    topLeft = Offset(0f, size.height - edge),
                    size = androidx.compose.ui.geometry.Size(size.width, edge),
                )
                // Left + right horizontal bands.
                drawRect(
                    brush = Brush.horizontalGradient(listOf(glow, Color.Transparent), 0f, edge),
                    topLeft = Offset.Zero,
                    size = androidx.compose.ui.geometry.Size(edge, size.height),
                )
                // Mirrors the bottom band on the right edge, using the width instead of the
                // height.
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, glow),
                        size.width - edge,
                        size.width,
                    ),
                    topLeft = Offset(size.width - edge, 0f),
                    size = androidx.compose.ui.geometry.Size(edge, size.height),
                )
            }
        }
    }
}
