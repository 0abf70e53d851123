package io.evvitra.support.feature.notifications

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.l10n.R

/**
 * Текст уведомления с кликабельными ссылками и кнопкой
 * «Показать всё».
 *
 * maxLines = [collapsedLineLimit] в свёрнутом состоянии и
 * [Int.MAX_VALUE] в развёрнутом. Кнопка появляется только когда
 * onTextLayout фиксирует, что исходный layout вышел за лимит.
 */
@Composable
internal fun LinkifiedClampText(
    text: String,
    modifier: Modifier = Modifier,
    collapsedLineLimit: Int = 2,
) {
    val palette = LocalPalette.current
    /* `rememberSaveable(text)` — развёрнутое состояние переживает
     * пересоздание, а при смене `text` новое уведомление стартует в
     * свёрнутом состоянии. */
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    // Reset for each new text and written only from a collapsed layout, so it reflects whether the
    // text exceeds collapsedLineLimit.
    var isOverflowed by remember(text) { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val accent = palette.accent
        // Keyed on accent as well as text, so a palette change rebuilds the link colours.
        val annotated = remember(text, accent) { Linkify.annotated(text, accent) }
        // Ellipsis only takes effect while collapsed. When expanded, maxLines is unbounded and
        // nothing gets cut.
        Text(
            text = annotated,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            color = palette.textSecondary,
            maxLines = if (expanded) Int.MAX_VALUE else collapsedLineLimit,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { result ->
                /* Наблюдаем overflow только в свёрнутом режиме — в
                 * раскрытом `hasVisualOverflow` всегда false, и
                 * перезаписывание флага спрятало бы кнопку. */
                if (!expanded) {
                    isOverflowed = result.hasVisualOverflow
                }
            },
        )
        // The button stays hidden until a collapsed layout reports overflow. Text that fits within
        // collapsedLineLimit lines never gets it.
        if (isOverflowed) {
            /* Отклик на нажатие без ripple: pressed-state → alpha 0.6. */
            val expandInteraction = remember { MutableInteractionSource() }
            val isPressed by expandInteraction.collectIsPressedAsState()
            // The label flips between "collapse" and "show all" with expanded, and the same button
            // toggles both ways.
            Text(
                text = stringResource(
                    if (expanded) R.string.notifications_item_collapse
                    else R.string.notifications_item_show_all,
                ),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.accent,
                modifier = Modifier
                    .alpha(if (isPressed) 0.6f else 1f)
                    .clickable(
                        interactionSource = expandInteraction,
                        indication = null,
                        role = Role.Button,
                        onClick = { expanded = !expanded },
                    )
                    /* 8dp зона касания, а смещение на -8dp выравнивает
                     * текст кнопки по колонке текста выше. */
                    .padding(8.dp)
                    .offset(x = (-8).dp, y = (-8).dp),
            )
        }
    }
}
