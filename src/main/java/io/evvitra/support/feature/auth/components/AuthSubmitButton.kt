/*
 * Draws a full-width, accent-filled button at least 52.dp tall that shows a label and calls
 * onClick. Loading and disabled are handled the same way: both dim the button to 0.6 alpha and
 * turn off clicks, so onClick does not fire in either state. One shape built from cornerRadius is
 * used for both the clip and the border, so the two stay aligned.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing

@Composable
fun AuthSubmitButton(
    title: String,
    modifier: Modifier = Modifier,
    loadingText: String? = null,
    isLoading: Boolean = false,
    isDisabled: Boolean = false,
    cornerRadius: Dp = Radius.lg,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(cornerRadius)
    // The top padding comes before the background, so the gap stays outside the fill. Alpha comes
    // before the clip, background and border, so all of them dim together. The clip comes before
    // the background, so the fill follows the rounded corners.
    Box(
        modifier = modifier
            .padding(top = Spacing.sm)
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .alpha(if (isDisabled || isLoading) 0.6f else 1f)
            .clip(shape)
            .background(palette.accent)
            .border(2.dp, palette.accentAlpha50, shape)
            .clickable(enabled = !isDisabled && !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // loadingText replaces the title only while loading and only when it is non-null. For
        // example, isLoading = true with loadingText = null still shows the title, dimmed.
        Text(
            text = if (isLoading && loadingText != null) loadingText else title,
            color = Color.White,
            style = DSFont.button,
        )
    }
}
