/*
 * Renders the language settings screen: a back-enabled sub bar, an intro text, and one selectable
 * row per AppLocale entry in a scrolling, padded column. The screen reads the view model's mode as
 * lifecycle-aware state and highlights the row whose locale equals it. Tapping a row calls the
 * view model's select with that locale, and the updated mode flowing back recomposes the rows.
 * LocaleRow draws a single row, and the labelRes extension supplies each locale's label.
 */
package io.evvitra.support.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.LocaleManager.AppLocale
import io.evvitra.support.core.l10n.R

@Composable
fun LocalePickerScreen(
    onBack: () -> Unit,
    viewModel: LocalePickerViewModel = hiltViewModel(),
) {
    val palette = LocalPalette.current
    // Collection follows the lifecycle, so mode updates are gathered while the screen is active
    // and the latest value is shown when it returns.
    val mode by viewModel.mode.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize().background(palette.bgBase),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The sub bar sits outside the scrolling column, so it stays fixed while the options
        // scroll beneath it.
        SettingsSubBar(title = stringResource(R.string.common_screen_titles_language), onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.settings_language_picker_intro),
                color = palette.textMuted,
                style = DSFont.body,
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.xs),
            )
            // Rows appear in the enum's declaration order. A row is highlighted only when mode
            // equals its locale. The click lambda is remembered per viewModel and locale, so each
            // row keeps the same onClick across recompositions.
            AppLocale.entries.forEach { locale ->
                LocaleRow(
                    locale = locale,
                    isSelected = mode == locale,
                    onClick = remember(viewModel, locale) { { viewModel.select(locale) } },
                )
            }
        }
    }
}

@Composable
private fun LocaleRow(
    locale: AppLocale,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // Padding comes after background and border, so the Spacing.md inset sits inside the rounded
    // outline. A selected row gets the accentAlpha08 fill with an accent border; any other row
    // gets bgElevated with the stroke color.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressableOpacity(onClick = onClick)
            .background(
                color = if (isSelected) palette.accentAlpha08 else palette.bgElevated,
                shape = RoundedCornerShape(Radius.lg),
            )
            .border(
                width = 1.dp,
                color = if (isSelected) palette.accent else palette.stroke,
                shape = RoundedCornerShape(Radius.lg),
            )
            .padding(Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(locale.labelRes),
            color = palette.textPrimary,
            style = DSFont.body.copy(fontWeight = FontWeight.SemiBold),
        )
        // The weighted spacer takes the leftover width, pushing the checkmark or its placeholder
        // to the row's trailing edge.
        Spacer(modifier = Modifier.weight(1f))
        if (isSelected) {
            // The 22.dp size matches the placeholder box below, so rows keep the same layout
            // whether or not they are selected.
            DSIconView(DSIcon.Checkmark, tint = palette.accent, size = 22.dp)
        } else {
            // Keeps the row height and alignment when the checkmark is absent
            Box(modifier = Modifier.size(22.dp))
        }
    }
}

/**
 * The when expression must cover every AppLocale entry, so adding a locale without a label here
 * fails to compile.
 */
val AppLocale.labelRes: Int
    get() = when (this) {
        AppLocale.Auto -> R.string.settings_language_mode_auto
        AppLocale.Ru -> R.string.settings_language_mode_ru
        AppLocale.En -> R.string.settings_language_mode_en
    }
