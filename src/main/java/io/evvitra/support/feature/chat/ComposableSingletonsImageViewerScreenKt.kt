/*
 * Keeps two composable lambdas as properties of one object, one drawing a white 22.dp close icon
 * and the other a white "⋯" label. Each is built once when the object is first used, so a caller
 * passing it as slot content gets the same instance on every recomposition.
 */
package io.evvitra.support.feature.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView

/** Cache des lambdas du viewer d'image. */
internal object ComposableSingletonsImageViewerScreenKt {

    @Suppress("LambdaNaming")
    val closeIconLambda: @Composable () -> Unit =
        { DSIconView(icon = DSIcon.Xmark, size = 22.dp, color = Color.White) }

    @Suppress("LambdaNaming")
    val moreLabelLambda: @Composable () -> Unit =
        {
            Text(
                text = "⋯",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
}
