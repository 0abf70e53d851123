/*
 * Builds a centred header column from top to bottom: an accent-coloured logo, a bold title and a
 * secondary subtitle, spaced Spacing.xs apart. LogoGlyph draws the shared logo path, defined in a
 * 1080-unit square, scaled to whatever size the caller asks for.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.LogoPathData
import io.evvitra.support.core.designsystem.Spacing

// Side length of the square the logo path is drawn in.
private const val LOGO_SIZE = 1080f

@Composable
fun AuthHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    logoSize: androidx.compose.ui.unit.Dp = 90.dp,
) {
    // Centring the children places the fixed-size logo in the middle. Each Text fills the width
    // and uses TextAlign.Center so that wrapped lines are also centred.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        // This bottom padding adds to the spacedBy gap, so the logo sits further from the title
        // than the title sits from the subtitle.
        LogoGlyph(
            size = logoSize,
            color = LocalPalette.current.accent,
            modifier = Modifier.padding(bottom = Spacing.sm),
        )
        Text(
            text = title,
            color = LocalPalette.current.textPrimary,
            style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            color = LocalPalette.current.textSecondary,
            style = DSFont.body,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun LogoGlyph(
    size: androidx.compose.ui.unit.Dp,
    color: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
) {
    androidx.compose.foundation.Canvas(modifier = modifier.size(size)) {
        // this.size is in pixels. For example, 90.dp at density 3 gives 270px, and 270 / 1080 =
        // 0.25. Taking minDimension keeps the aspect ratio and keeps the logo inside the shorter
        // side if a modifier makes the canvas non-square.
        val scale = this.size.minDimension / LOGO_SIZE
        // Scaling about Offset.Zero keeps the path's origin at the canvas's top-left corner. The
        // default centre pivot would shift the scaled drawing away from the origin.
        scale(scale, scale, pivot = androidx.compose.ui.geometry.Offset.Zero) {
            drawPath(LogoPathData.composePath, color)
        }
    }
}
