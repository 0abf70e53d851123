package io.evvitra.support.feature.chat

import android.provider.Settings
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

/** Draws a voice [glyph] at [size], tinted. */
@Composable
fun VoiceIconView(glyph: VoiceGlyph, size: Dp, tint: Color) {
    Icon(glyph.vector, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

/** Builds a 24 x 24 glyph from its path strings: filled, or stroked at [strokeWidth] with no fill. */
internal fun buildVoiceVector(name: String, strokeWidth: Float, filled: Boolean, pathData: List<String>): ImageVector =
    pathData.fold(ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)) { builder, d ->
        builder.addPath(
            addPathNodes(d),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = if (filled) null else SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }.build()

/** Voice timer text, m:ss; for example 65_400 ms reads 1:05. */
fun formatVoiceDuration(ms: Int): String {
    val totalSec = ms.coerceAtLeast(0) / 1000
    return String.format(Locale.ROOT, "%d:%02d", totalSec / 60, totalSec % 60)
}

/** True when the system animator duration scale is 0 (animations turned off). */
@Composable
fun isReduceMotionEnabled(): Boolean {
    val resolver = LocalContext.current.contentResolver
    return remember(resolver) {
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}
