/*
 * Renders a purchase selector that expands inline within the form instead of opening a popup.
 * Tapping the field toggles a panel, typing in its search box narrows the purchases through
 * PurchaseSearch.filter, and tapping a row hands a PurchaseChoice to onChange. The selection is
 * not stored here: the caller passes the current choice back in, while only expansion and the
 * query live in local saveable state. The private helpers draw an option's two text lines, a
 * clickable row with selection semantics, the search field and a small hint line. A null options
 * value is treated as still loading everywhere in the card.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.PurchaseChoice
import io.evvitra.support.core.models.PurchaseOption
import io.evvitra.support.core.models.PurchaseOptions
import io.evvitra.support.core.models.PurchaseOptionsStatus
import io.evvitra.support.core.models.PurchaseSearch

/**
 * Inline purchase picker: a tap-to-expand combobox showing the selected product (or a placeholder),
 * with a search box, a scrolling list of purchases and a trailing "Other" row. A label above with a
 * bag badge, and a subline below for the unlinked/unavailable/none status.
 */
@Composable
fun PurchasePickerCard(
    options: PurchaseOptions?,
    choice: PurchaseChoice?,
    onChange: (PurchaseChoice) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    // Saved with rememberSaveable so the open or closed state survives activity recreation and
    // configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Also saveable, so a half-typed search is kept across recreation along with the expanded
    // state.
    var query by rememberSaveable { mutableStateOf("") }
    // With options still null this is the empty list, so the filter, the search box check and the
    // status logic all see no purchases while loading.
    val purchases = options?.purchases ?: emptyList()
    // Keyed on both inputs, so the filter reruns only when the purchase list or the query changes,
    // not on every recomposition such as an expand toggle.
    val filtered = remember(purchases, query) { PurchaseSearch.filter(purchases, query) }
    val shape = RoundedCornerShape(Radius.md)
    // The width stays 2dp in both states; only the colour below animates.
    val borderWidth = 2.dp
    val borderColor by animateColorAsState(if (expanded) p.accent else p.stroke, label = "purchaseBorder")
    // Rotates the chevron from 0 to 180 degrees, so it points up while the panel is open.
    val chevron by animateFloatAsState(if (expanded) 180f else 0f, label = "purchaseChevron")

    // Every row tap goes through here: the caller is told first, then the panel collapses and the
    // query is cleared so reopening shows the full list again.
    fun choose(c: PurchaseChoice) {
        onChange(c)
        expanded = false
        query = ""
    }

    Column(modifier.fillMaxWidth()) {
        // Label
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 34dp badge with an accent-tinted background behind the 18dp bag icon.
            Box(
                Modifier.size(34.dp).background(p.accentAlpha15, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) { DSIconView(DSIcon.ShoppingBag, 18.dp, tint = p.accent) }
            Spacer(Modifier.width(Spacing.sm))
            // The label takes the accent colour while expanded, in step with the animated border.
            Text(
                stringResource(R.string.tickets_create_purchase_label),
                color = if (expanded) p.accent else p.textSecondary,
                style = DSFont.nickname,
            )
        }
        Spacer(Modifier.height(Spacing.sm))

        // Field (combobox).
        Row(
            Modifier.fillMaxWidth().padding(3.dp)
                .heightIn(min = 52.dp).clip(shape).background(p.bgBase)
                .border(borderWidth, borderColor, shape)
                .clickable(enabled = enabled, role = Role.Button) { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the text take the remaining width, keeping the chevron pinned to the
            // right edge.
            Column(Modifier.weight(1f)) {
                // A null choice shows the loading text when options have not arrived and the
                // placeholder once they have, even if the list turns out empty.
                when (choice) {
                    is PurchaseChoice.Purchase -> OptionLines(choice.option)
                    PurchaseChoice.Other ->
                        Text(stringResource(R.string.tickets_create_purchase_other), color = p.textPrimary, style = DSFont.input)
                    null ->
                        Text(
                            stringResource(
                                if (options == null) R.string.tickets_create_purchase_loading
                                else R.string.tickets_create_purchase_placeholder,
                            ),
                            color = p.textMuted,
                            style = DSFont.input,
                        )
                }
            }
            DSIconView(DSIcon.ChevronDown, 18.dp, tint = p.textSecondary, modifier = Modifier.rotate(chevron))
        }

        // Expanding option list (stays inline in the form).
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The 3dp horizontal padding matches the field's outer 3dp inset, so the panel's edges
            // line up with the field above it.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 3.dp).padding(top = Spacing.xs)
                    .clip(shape).background(p.bgElevated).border(1.dp, p.stroke, shape)
                    .padding(Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                // Search (top): shown whenever there are products.
                if (purchases.isNotEmpty()) {
                    // Shown whenever there are purchases, even when the current query matches
                    // none, so the user can still edit the query back.
                    SearchBox(query = query, onQuery = { query = it })
                }
                // Options — loading, or the (possibly search-filtered) purchases.
                Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                    // Only this inner column is capped at 280dp and scrolls; the search box and
                    // the Other row stay fixed. The no-match hint needs purchases to be non-empty,
                    // so an empty list shows no hint here and the status subline explains it
                    // instead.
                    if (options == null) {
                        Hint(stringResource(R.string.tickets_create_purchase_loading))
                    } else if (purchases.isNotEmpty() && filtered.isEmpty()) {
                        Hint(stringResource(R.string.tickets_create_purchase_nothing_found))
                    }
                    // Rows are matched to the choice by id, so a Purchase choice holding a
                    // different instance with the same id is still shown as selected.
                    filtered.forEach { o ->
                        val isSelected = (choice as? PurchaseChoice.Purchase)?.option?.id == o.id
                        OptionRow(chosen = isSelected, onClick = { choose(PurchaseChoice.Purchase(o)) }) {
                            OptionLines(o, highlight = isSelected)
                        }
                    }
                }
                // Hairline + separated "Other" action at the bottom.
                Box(Modifier.fillMaxWidth().height(1.dp).background(p.stroke))
                // The Other row is drawn in every state, including loading and no purchases, so an
                // option can always be picked.
                OptionRow(chosen = choice == PurchaseChoice.Other, onClick = { choose(PurchaseChoice.Other) }) {
                    Text(
                        stringResource(R.string.tickets_create_purchase_other),
                        color = if (choice == PurchaseChoice.Other) p.accent else p.textPrimary,
                        style = DSFont.body,
                    )
                    // A second, smaller line under the Other title, in the same layout as a
                    // purchase's meta line.
                    Text(stringResource(R.string.tickets_create_purchase_other_hint), color = p.textSecondary, style = DSFont.small)
                }
            }
        }

        // Status subline.
        val status: Int? = when {
            // No subline while loading; the field itself already shows the loading text.
            options == null -> null
            // The two status checks come before the emptiness check, so an empty list with status
            // UNLINKED shows the unlinked message, not the none message.
            options.status == PurchaseOptionsStatus.UNLINKED -> R.string.tickets_create_purchase_unlinked
            options.status == PurchaseOptionsStatus.UNAVAILABLE -> R.string.tickets_create_purchase_unavailable
            // Reached only when the status is neither UNLINKED nor UNAVAILABLE and there are no
            // purchases to pick.
            purchases.isEmpty() -> R.string.tickets_create_purchase_none
            else -> null
        }
        // With no status there is neither text nor spacer, so the card ends directly below the
        // field or panel.
        if (status != null) {
            Spacer(Modifier.height(Spacing.xs))
            Text(stringResource(status), color = p.textSecondary, style = DSFont.small,
                modifier = Modifier.padding(horizontal = 3.dp))
        }
    }
}

/**
 * Draws an option as its product name over the PurchaseSearch.meta summary. Each line is cut to
 * one line with an ellipsis, and highlight tints only the name.
 */
@Composable
private fun OptionLines(option: PurchaseOption, highlight: Boolean = false) {
    val p = LocalPalette.current
    Text(
        option.productName,
        color = if (highlight) p.accent else p.textPrimary,
        style = DSFont.body,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Text(
        PurchaseSearch.meta(option),
        color = p.textSecondary,
        style = DSFont.small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Wraps a row's content in a clickable area. Clipping comes before clickable so the press ripple
 * stays inside the rounded corners, and the selected semantics let accessibility services announce
 * which row is current.
 */
@Composable
private fun OptionRow(chosen: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.sm))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = chosen }
            .padding(horizontal = Spacing.sm, vertical = Spacing.sm),
    ) { content() }
}

/**
 * A stateless search field: the query is held by the caller and each edit goes back through
 * onQuery.
 */
@Composable
private fun SearchBox(query: String, onQuery: (String) -> Unit) {
    val p = LocalPalette.current
    // The same string serves as the visible placeholder and as the field's content description, so
    // screen readers still announce it after text has been typed.
    val placeholder = stringResource(R.string.tickets_create_purchase_search)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(Radius.sm)).background(p.bgBase)
            .border(1.dp, p.stroke, RoundedCornerShape(Radius.sm))
            .padding(horizontal = Spacing.sm, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DSIconView(DSIcon.Search, 16.dp, tint = p.textSecondary)
        Spacer(Modifier.width(Spacing.sm))
        BasicTextField(
            value = query,
            onValueChange = onQuery,
            singleLine = true,
            textStyle = DSFont.body.copy(color = p.textPrimary),
            cursorBrush = SolidColor(p.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            modifier = Modifier.weight(1f).semantics { contentDescription = placeholder },
            decorationBox = { inner ->
                Box {
                    // The Box stacks the placeholder under the actual input, and the placeholder
                    // is drawn only while the query is empty.
                    if (query.isEmpty()) Text(placeholder, color = p.textMuted, style = DSFont.body)
                    inner()
                }
            },
        )
    }
}

/**
 * A muted one-line message used inside the scrolling list for the loading and nothing-found
 * states.
 */
@Composable
private fun Hint(text: String) {
    val p = LocalPalette.current
    Text(text, color = p.textSecondary, style = DSFont.small, modifier = Modifier.padding(Spacing.sm))
}
