/*
 * Two composables show error text in the palette's error colour. AuthErrorBox is a full-width
 * message box with a tinted fill and an outline. AuthFieldHint is a lighter inline line of text
 * with no box.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing

@Composable
fun AuthErrorBox(message: String, modifier: Modifier = Modifier) {
    // One shape object serves both the background and the border, so the outline follows the same
    // rounded corners as the tinted fill.
    val shape = RoundedCornerShape(Radius.md)
    // Background and border come before padding in the chain, so the tint and outline cover the
    // padded area and the text sits Spacing.md inside them.
    Text(
        text = message,
        color = LocalPalette.current.errorText,
        style = TextStyle(fontSize = 13.sp),
        modifier = modifier
            .fillMaxWidth()
            .background(LocalPalette.current.errorAlpha08, shape)
            .border(1.dp, LocalPalette.current.errorAlpha20, shape)
            .padding(Spacing.md)
    )
}

@Composable
fun AuthFieldHint(message: String, modifier: Modifier = Modifier) {
    // The 2.dp start inset and Spacing.xs top gap place the hint just below the field above it,
    // without any background.
    Text(
        message,
        color = LocalPalette.current.errorText,
        style = DSFont.small,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = Spacing.xs)
    )
}
