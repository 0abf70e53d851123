package io.evvitra.support.core.designsystem

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asComposePath

/**
 * The brand mark's outline in a 1080 x 1080 box. The art is missing: a plain solid diamond
 * stands in for it.
 */
object LogoPathData {
    private const val D = "M540,90 L990,540 L540,990 L90,540 Z"

    val composePath: Path by lazy { SVGPathParser.parse(D).asComposePath() }
}
