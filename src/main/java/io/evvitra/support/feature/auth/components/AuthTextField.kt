/*
 * Renders a single-line auth input whose text the caller owns: `value` comes in and every edit
 * goes out through `onValueChange`, so the field shows only what the caller passes back. The
 * decoration box draws the frame and placeholder around the editable text, and the Done and Go
 * keyboard actions both call `onSubmit`. The `error` argument alone sets the frame colour and
 * whether the hint appears, so passing null clears both together.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing

/**
 * Поле ввода аутентификации:
 * заметный 2px-бордюр (`t.stroke` в покое, `t.error` при ошибке),
 * подсказочный текст ниже поля при ошибке
 * и лёгким «встряхиванием» при изменении [shakeTrigger].
 */
@Composable
internal fun AuthTextField(
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    shakeTrigger: Int = 0,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onSubmit: () -> Unit = {},
) {
    // Colours come from whichever palette the nearest `LocalPalette` provider supplies, so the
    // field follows the surrounding theme.
    val t = LocalPalette.current
    // One shape instance is shared by the background and the border so their corners line up.
    val shape = RoundedCornerShape(Radius.md)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The shake modifier is applied to the text field rather than the Column, so it does not
        // wrap the hint below.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .authShake(shakeTrigger),
            singleLine = true,
            textStyle = DSFont.input.copy(color = t.textPrimary),
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(
                onDone = { onSubmit() },
                onGo = { onSubmit() },
            ),
            cursorBrush = SolidColor(t.accent),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp)
                        .background(t.bgBase, shape)
                        .border(
                            width = 2.dp,
                            color = if (error == null) t.stroke else t.error,
                            shape = shape,
                        )
                        .padding(horizontal = 14.dp, vertical = Spacing.md),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn before `innerTextField` in the same CenterStart
                    // Box, so the two overlap and the cursor sits above the placeholder; typing
                    // "a" makes `value` non-empty and the placeholder disappears.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = t.textMuted,
                            style = DSFont.input,
                        )
                    }
                    // The decoration box must invoke this once, or no editable text is shown.
                    innerTextField()
                }
            },
        )
        // Only null counts as "no error": `error = ""` still turns the border to `t.error` and
        // renders an empty hint.
        if (error != null) {
            AuthFieldHint(error)
        }
    }
}
