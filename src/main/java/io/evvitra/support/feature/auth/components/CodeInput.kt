/*
 * Renders a row of fixed-size digit cells over which one invisible text field is laid, so the
 * caller holds the code string and only ever receives cleaned updates. Each edit is stripped to
 * digits and cut to the cell count before it reaches onCodeChange. onComplete fires only on the
 * edit that takes a shorter value to full length. Each cell works out its border color, caret and
 * glyph from its index against the code's length, and delays its entry animations by 50ms per
 * index. The row shakes whenever an internal tick (bumped when isError turns true) or the caller's
 * shakeTrigger changes. OtpCodeInput and PinCodeInput pin masked and otpAutofill to opposite
 * settings.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing

/**
 * Reusable single-field digit input that renders [length] cells.
 *
 * - One hidden [BasicTextField] drives the value; rounded cells render the
 *   characters. A cell is filled when it holds a digit and active when it is
 *   the next one to be typed into.
 * - Auto-shake via [authShake] whenever [isError] becomes `true`.
 * - Masks each digit as `●` when [masked] is true.
 * - Cell entrance: 50ms stagger per index via [androidx.compose.animation.AnimatedVisibility].
 * - [autoFocus] explicitly requests focus for the hidden field.
 * - [otpAutofill] tags the underlying field with [ContentType.SmsOtpCode] for
 *   one-time-code autofill.
 */
@Composable
public fun CodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    length: Int = 6,
    masked: Boolean = false,
    otpAutofill: Boolean = false,
    isError: Boolean = false,
    isDisabled: Boolean = false,
    autoFocus: Boolean = false,
    shakeTrigger: Int = 0,
    onComplete: (String) -> Unit = {},
) {
    val palette = LocalPalette.current
    // Remembered so the same requester is attached to the hidden field and later used by the
    // autoFocus effect; a new instance per recomposition would not be attached.
    val requester = remember { FocusRequester() }
    // Written by the hidden field's focus listener and passed to every cell, so a caret can appear
    // only while the field has keyboard focus.
    val fieldFocused = remember { mutableStateOf(false) }

    // Trigger shake whenever the outer error flag flips true. [shakeTrigger]
    // lets consumers force another shake beyond the error-state edge.
    val internalShakeTick = remember { mutableIntStateOf(0) }
    // Keyed on isError, so it reruns only when the flag changes value: false→true bumps the tick
    // 0→1, true→false does nothing, and the next false→true bumps it to 2.
    LaunchedEffect(isError) {
        if (isError) internalShakeTick.intValue += 1
    }

    // authShake gets the sum of both counters, so a change in either changes the trigger; e.g.
    // tick 1 plus shakeTrigger 2 gives 3, and the caller raising shakeTrigger to 3 gives 4.
    Box(
        modifier = modifier
            .authShake(trigger = internalShakeTick.intValue + shakeTrigger),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        // Visual cells.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(
                space = Spacing.codeCellGap,
                alignment = androidx.compose.ui.Alignment.CenterHorizontally,
            ),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Exactly length cells are drawn whatever the code's length; digits beyond the code's
            // end show as empty cells.
            for (idx in 0 until length) {
                // getOrNull returns null past the typed digits, and null is what marks a cell as
                // empty.
                val digit = code.getOrNull(idx)
                // The active cell is the one at index code.length: with "12" and length 6, cell 2
                // is active; once all 6 digits are in, no index equals 6, so no cell is active and
                // no caret shows.
                CodeCell(
                    index = idx,
                    char = digit,
                    isActive = idx == code.length && !isDisabled,
                    isError = isError,
                    masked = masked,
                    fieldFocused = fieldFocused.value,
                )
            }
        }

        // Hidden input sitting on top so a tap / keyboard hit anywhere in the row
        // routes here while rendering transparent text.
        BasicTextField(
            value = code,
            onValueChange = { next ->
                val cleaned = next.filter { it.isDigit() }.take(length)
                val wasComplete = code.length == length
                onCodeChange(cleaned)
                if (cleaned.length == length && !wasComplete) {
                    // Fires only when the previous code was short: typing the 6th digit onto
                    // "12345" fires once; pasting "1234567" into an empty field is trimmed to
                    // "123456" and fires once; typing into a full field yields the same trimmed
                    // string with wasComplete true, so it does not fire again.
                    onComplete(cleaned)
                }
            },
            modifier = Modifier
                .matchParentSize()
                .focusRequester(requester)
                .onFocusChanged { fieldFocused.value = it.isFocused }
                .then(
                    if (otpAutofill) {
                        // Marks the field as an SMS one-time-code target so the platform autofill
                        // can offer a received code.
                        Modifier.semantics {
                            contentType = ContentType.SmsOtpCode
                        }
                    } else {
                        // Leaves the modifier chain unchanged when autofill tagging is off.
                        Modifier
                    },
                ),
            enabled = !isDisabled,
            textStyle = DSFont.codeCell.copy(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
        )
    }

    // The effect is keyed on Unit, so it requests focus once when it enters composition; it runs
    // again only if autoFocus goes false and then true.
    if (autoFocus) {
        LaunchedEffect(Unit) {
            // Runs after composition, by which time the focusRequester modifier above has attached
            // the requester.
            requester.requestFocus()
        }
    }
}

/**
 * Draws one cell: an animated border, the digit or mask glyph fading and scaling in, and a caret
 * bar whose opacity follows the active and focused state.
 */
@Composable
private fun CodeCell(
    index: Int,
    char: Char?,
    isActive: Boolean,
    isError: Boolean,
    masked: Boolean,
    fieldFocused: Boolean,
) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(Radius.md)

    // The order sets the priority: error beats active, and active beats filled, so an active cell
    // in error state still gets the error border.
    val colorTarget = when {
        isError -> palette.error
        isActive -> palette.accent
        char != null -> palette.accentAlpha50
        else -> palette.stroke
    }
    // The border tween waits index × 50ms, so a change sweeps left to right; with 6 cells the last
    // starts at 250ms and settles at 450ms.
    val borderColor by animateColorAsState(
        targetValue = colorTarget,
        animationSpec = tween(
            durationMillis = 200,
            delayMillis = index * 50,
            easing = EaseOut,
        ),
        label = "code-border",
    )

    // Caret fades in only when active AND the parent field is focused.
    val caretAlpha by animateFloatAsState(
        targetValue = if (isActive && fieldFocused) 1f else 0f,
        animationSpec = tween(durationMillis = 150, easing = EaseOut),
        label = "code-caret",
    )

    // Cache the last resolved character so the OUT transition keeps rendering
    // it; otherwise the cell flashes empty the instant the parent clears.
    val lastChar = remember { mutableStateOf<Char?>(null) }
    // Only non-null values are stored, so after the parent clears the digit the cached value still
    // feeds the exit animation below.
    if (char != null) {
        lastChar.value = char
    }

    Box(
        modifier = Modifier
            .size(DpSize(48.dp, 56.dp))
            .background(color = palette.bgBase, shape = shape)
            .border(width = 2.dp, color = borderColor, shape = shape),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Entry is staggered by index like the border, but exit has no delay and lasts 150ms, so
        // clearing the whole code fades all cells out together.
        AnimatedVisibility(
            visible = char != null,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = 200,
                    delayMillis = index * 50,
                    easing = EaseOut,
                ),
                initialAlpha = 0f,
            ) + scaleIn(
                animationSpec = tween(
                    durationMillis = 200,
                    delayMillis = index * 50,
                    easing = EaseOut,
                ),
                initialScale = 0.4f,
            ),
            exit = fadeOut(
                animationSpec = tween(durationMillis = 150),
                targetAlpha = 0f,
            ) + scaleOut(
                animationSpec = tween(durationMillis = 150),
                targetScale = 0.4f,
            ),
        ) {
            // When masked, the mask glyph is shown without looking at the cached character;
            // otherwise the cached character is shown, which is still set while the exit animation
            // plays.
            val glyph = if (masked) "●" else lastChar.value?.toString().orEmpty()
            // The text color switches to errorText at once, unlike the border color, which
            // animates.
            Text(
                text = glyph,
                color = if (isError) palette.errorText else palette.textPrimary,
                style = DSFont.codeCell,
            )
        }
        // Caret — vertical 2dp x 24dp bar.
        Box(
            modifier = Modifier
                .width(2.dp)
                .height(24.dp)
                .alpha(caretAlpha)
                .background(palette.accent)
        )
    }
}

// MARK: — Convenience wrappers

@Composable
public fun OtpCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    isDisabled: Boolean = false,
    autoFocus: Boolean = false,
    shakeTrigger: Int = 0,
    onComplete: (String) -> Unit = {},
) {
    // One-time-code variant: digits stay visible, SMS autofill is on, and the default of 6 cells
    // applies.
    CodeInput(
        code = code,
        onCodeChange = onCodeChange,
        modifier = modifier,
        masked = false,
        otpAutofill = true,
        isError = isError,
        isDisabled = isDisabled,
        autoFocus = autoFocus,
        shakeTrigger = shakeTrigger,
        onComplete = onComplete,
    )
}

@Composable
public fun PinCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    isDisabled: Boolean = false,
    autoFocus: Boolean = false,
    shakeTrigger: Int = 0,
    onComplete: (String) -> Unit = {},
) {
    // PIN variant: every digit is masked and SMS autofill is off; the length is the same default
    // of 6 cells.
    CodeInput(
        code = code,
        onCodeChange = onCodeChange,
        modifier = modifier,
        masked = true,
        otpAutofill = false,
        isError = isError,
        isDisabled = isDisabled,
        autoFocus = autoFocus,
        shakeTrigger = shakeTrigger,
        onComplete = onComplete,
    )
}
