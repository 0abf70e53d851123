/*
 * Renders one labeled ticket input: a header row above a framed text field, with every
 * focus-dependent visual driven by a single local focused flag. The BasicTextField's focus
 * callback writes that flag and also forwards it to the caller. From that flag, the chip
 * background, label color, frame border and halo alpha each animate toward either the focused or
 * the idle palette value. The text itself is owned by the caller: value comes in, edits go out
 * through onValueChange, and nothing is stored here. Tapping the inner frame requests focus
 * through either the caller's FocusRequester or a remembered local one.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.LocalPalette

/**
 * Labeled text field card: an icon chip, a success tick for non-blank
 * input, a character counter, and an outer halo border that fades in
 * over 220ms when the field is focused. The halo sits ~3dp outside the
 * inner field's 2dp border.
 */
@Composable
fun TicketFieldCard(
    icon: DSIcon,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minHeight: Dp,
    singleLine: Boolean,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default,
    onNext: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    val p = LocalPalette.current
    // Starts false on first composition and is written only by the text field's onFocusChanged
    // callback, so it tracks real input focus rather than taps.
    var focused by remember { mutableStateOf(false) }
    val localFocusRequester = remember { FocusRequester() }
    // A caller-supplied requester takes precedence so a parent can move focus between cards, for
    // example from another card's onNext. Without one, the remembered local requester keeps
    // tap-to-focus working.
    val effectiveFocusRequester = focusRequester ?: localFocusRequester
    val innerShape = RoundedCornerShape(Radius.md)
    val chipShape = RoundedCornerShape(9.dp)

    // Chip, label and frame border each animate between a focused and an idle palette entry
    // whenever focused changes; the label strings only name the animations.
    val chipBg by animateColorAsState(
        if (focused) p.accentAlpha25 else p.accentAlpha15, label = "chipBg",
    )
    val labelColor by animateColorAsState(
        if (focused) p.accent else p.textSecondary, label = "labelColor",
    )
    val borderColor by animateColorAsState(
        if (focused) p.accent else p.stroke, label = "fieldBorder",
    )
    // Outer halo — fades in and out over 220ms.
    val haloAlpha by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "fieldGlow",
    )

    // Remembered so the same source survives recomposition. It is passed to the clickable frame
    // with no indication, so taps there show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's modifier is applied first, but the column always forces full width on top of
    // it.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 34dp icon chip whose 18dp icon stays accent-colored; only the chip's
            // background tint reacts to focus.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(chipBg, chipShape),
                contentAlignment = Alignment.Center,
            ) {
                DSIconView(icon, 18.dp, p.accent)
            }
            Spacer(Modifier.width(Spacing.sm))
            Text(label, color = labelColor, style = DSFont.nickname)
            // Success tick — scales in when the field has any non-blank
            // content.
            AnimatedVisibility(
                visible = value.trim().isNotEmpty(),
                enter = scaleIn(initialScale = 0.6f) + fadeIn(),
                exit = scaleOut(targetScale = 0.6f) + fadeOut(),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.width(Spacing.xs))
                    DSIconView(DSIcon.CheckCircle, 16.dp, p.success)
                }
            }
            // The weighted spacer takes the leftover width, pushing the counter to the row's right
            // edge.
            Spacer(Modifier.weight(1f))
            // The counter appears while the field is focused or when value has any characters,
            // including whitespace. For "  " it shows 2 while the tick stays hidden, because the
            // trimmed text is empty; an unfocused empty field shows no counter.
            if (focused || value.isNotEmpty()) {
                Text(
                    text = "${value.length}",
                    color = p.textMuted,
                    style = DSFont.caption,
                )
            }
        }
        // In the frame below, the inner box's leading 3dp padding leaves the gap where the halo
        // border draws. Clickable comes after clip, background and border but before the 14dp/md
        // inner padding, so a tap anywhere inside the inner frame, padding included, focuses the
        // field.
        Spacer(Modifier.height(Spacing.sm))

        // The idle 2dp stroke always paints; the translucent halo fades
        // in behind it via graphicsLayer alpha when focused. Both are
        // driven by the same focus flag so the transitions stay in sync.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Halo layer — the accent stroke that sits ~3dp outside the
            // inner box. Only contributes alpha, no bg.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = haloAlpha }
                    .border(
                        width = 2.dp,
                        color = p.accentAlpha40,
                        shape = RoundedCornerShape(Radius.lg),
                    ),
            )
            // Inner bg + idle/active 2dp border — the crisp frame.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(3.dp)
                    .heightIn(min = minHeight)
                    .clip(innerShape)
                    .background(p.bgBase)
                    .border(2.dp, borderColor, innerShape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { effectiveFocusRequester.requestFocus() },
                    )
                    .padding(horizontal = 14.dp, vertical = Spacing.md),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                // Only the Next keyboard action gets a handler, and that lambda exists even when
                // onNext is null, in which case pressing Next just skips the call. readOnly is
                // fixed to false, so the field is always editable.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(effectiveFocusRequester)
                        .onFocusChanged {
                            // The local flag is updated before the caller's callback runs, so the
                            // card's visuals and the caller react to the same focus event.
                            focused = it.isFocused
                            onFocusChanged(it.isFocused)
                        },
                    readOnly = false,
                    textStyle = DSFont.input.copy(color = p.textPrimary),
                    keyboardOptions = KeyboardOptions(imeAction = imeAction),
                    keyboardActions = KeyboardActions(
                        onNext = { onNext?.invoke() },
                    ),
                    singleLine = singleLine,
                    cursorBrush = SolidColor(p.accent),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier,
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Uses isEmpty rather than the trimmed check, so a single space
                            // already hides the placeholder. It is drawn before inner() in a
                            // TopStart box, so typed text and the cursor layer over it.
                            if (value.isEmpty()) {
                                Text(placeholder, color = p.textMuted, style = DSFont.input)
                            }
                            inner()
                        }
                    },
                )
            }
        }
    }
}
