/*
 * Lays out an auth screen as a full-size, vertically scrollable column on the palette's base
 * background, with children spaced by Spacing.lg. BoxWithConstraints supplies maxWidth, so the
 * content starts lower on wider screens. The caller's content runs in ColumnScope inside that
 * column.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing

@Composable
fun AuthScreenLayout(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalPalette.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(palette.bgBase),
    ) {
        // Top offset grows with the available width.
        val topPadding = 135.dp + (maxWidth * 0.18f)
        // With a maxWidth of 400.dp, topPadding is 135 + 72 = 207.dp. imePadding comes after
        // verticalScroll, so it pads the scrolled content by the keyboard height, which leaves
        // room to scroll fields above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Spacing.xxl)
                .padding(top = topPadding, bottom = Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            content = content,
        )
    }
}
