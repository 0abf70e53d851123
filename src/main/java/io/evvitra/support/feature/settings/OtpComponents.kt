/*
 * Renders a six-digit one-time code entry and a resend control with a countdown. OtpCodeInput is
 * controlled: the caller owns the code string, and a hidden text field reduces each edit to digits
 * and reports it through onCodeChange. The row of OtpCell boxes is redrawn from that string, with
 * the cell at the current length marked active. ResendButton keeps its own countdown state and
 * shows a timer label until the count reaches zero. It then lets the user call onResend, after
 * which the countdown restarts from initialSec.
 */
package io.evvitra.support.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Number of cells drawn and the maximum number of digits kept from input.
 */
private const val LENGTH = 6

// ─────────────────────────────────────────────────────────────
// OtpCodeInput — 6 ячеек 48×56 с borders
// focused/next → accent border; filled → accentAlpha50; error → error
// Размещены с gap = codeCellGap
// ─────────────────────────────────────────────────────────────

@Composable
fun OtpCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    hasError: Boolean = false,
    isDisabled: Boolean = false,
    onComplete: (String) -> Unit = {},
) {
    val focusRequester = remember { FocusRequester() }

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.codeCellGap),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(LENGTH) { index ->
                val digit = code.getOrNull(index)?.toString() ?: ""
                // The active cell is the next empty one, so a full code of length 6 has no active
                // cell, and a disabled input shows none.
                val isActive = index == code.length && !isDisabled
                val isFilled = index < code.length
                OtpCell(digit = digit, isActive = isActive, isFilled = isFilled, hasError = hasError)
            }
        }

        // Невидимый BasicTextField ловит ввод с цифровой клавиатуры
        BasicTextField(
            value = code,
            onValueChange = { raw ->
                val digits = raw.filter { it.isDigit() }.take(LENGTH)
                if (digits != code) {
                    // Pasting "12-34 567" arrives here as "123456": non-digits are dropped and the
                    // rest is cut to six. An edit that leaves the cleaned digits unchanged, such
                    // as a seventh digit typed into a full code, triggers no callback.
                    onCodeChange(digits)
                    // onComplete fires each time the cleaned value changes to a full six digits,
                    // right after onCodeChange.
                    if (digits.length == LENGTH) onComplete(digits)
                }
            },
            modifier = Modifier
                .matchParentSize()
                .alpha(0.02f)
                .focusRequester(focusRequester),
            enabled = !isDisabled,
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            cursorBrush = SolidColor(Color.Transparent),
        )
    }

    // Keyed on Unit, so focus is requested once when the input enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@Composable
private fun OtpCell(
    digit: String,
    isActive: Boolean,
    isFilled: Boolean,
    hasError: Boolean,
) {
    val p = LocalPalette.current
    // The branch order sets priority: error outranks the active highlight, which outranks the
    // filled tint.
    val borderColor = when {
        hasError -> p.error
        isActive -> p.accent
        isFilled -> p.accentAlpha50
        else -> p.stroke
    }
    Box(
        modifier = Modifier
            .size(48.dp, 56.dp)
            .background(p.bgBase, RoundedCornerShape(Radius.md))
            .border(2.dp, borderColor, RoundedCornerShape(Radius.md)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = digit,
            color = if (hasError) p.errorText else p.textPrimary,
            style = DSFont.codeCell,
        )
    }
}

// ─────────────────────────────────────────────────────────────
// ResendButton — два состояния:
//   canResend → clickable accent text "Отправить ещё раз"
//   cooldown  → textMuted "...через MM:SS"
// ─────────────────────────────────────────────────────────────

@Composable
fun ResendButton(
    initialSec: Int = 60,
    onResend: suspend () -> Unit,
) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    var remaining by remember { mutableIntStateOf(initialSec) }
    var isLoading by remember { mutableStateOf(false) }
    var cycle by remember { mutableIntStateOf(0) }

    // Both the label and the click availability come from remaining, and any value above zero
    // means cooldown.
    val canResend = remaining <= 0

    val labelText = if (canResend) {
        "Отправить ещё раз"
    } else {
        // For remaining = 75, m = 1 and s = 15, shown as "01:15". Locale.ROOT keeps the digits
        // ASCII whatever the device locale.
        val m = remaining / 60
        val s = remaining % 60
        String.format(Locale.ROOT, "Отправить ещё раз через %02d:%02d", m, s)
    }

    // The loop exits at zero, so resetting remaining alone would not restart it. Bumping cycle
    // relaunches this effect for a new countdown, which ticks down once per second.
    LaunchedEffect(cycle) {
        while (remaining > 0) {
            delay(1_000)
            remaining--
        }
    }

    Box(
        modifier = Modifier
            .pressableOpacity(enabled = canResend && !isLoading) {
                isLoading = true
                scope.launch {
                    onResend()
                    // The reset runs only after onResend returns, so the spinner stays up while
                    // the request runs, and the new cooldown counts from when it finished.
                    remaining = initialSec
                    cycle++
                    isLoading = false
                }
            }
            .padding(horizontal = Spacing.sm, vertical = Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label, and isLoading is also part of the enabled
        // condition passed to pressableOpacity above.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = p.accent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = labelText,
                color = if (canResend) p.accent else p.textMuted,
                style = androidx.compose.ui.text.TextStyle(
                    fontSize = 14.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
                ),
            )
        }
    }
}
