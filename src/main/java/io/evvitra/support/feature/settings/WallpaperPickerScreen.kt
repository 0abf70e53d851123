/*
 * Renders a settings screen that lists every chat wallpaper option and lets the user pick one. The
 * screen collects the view model's current selection, draws one row per WallpaperKind entry and
 * sends taps back through viewModel.select. When the selection flow emits a new value, the rows
 * recompose and the highlight and checkmark move to the new kind. Each row shows a scaled live
 * preview drawn by ChatWallpaper and text looked up through the labelRes and descriptionRes
 * extensions.
 */
package io.evvitra.support.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.designsystem.ChatWallpaper
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.WallpaperKind
import io.evvitra.support.core.l10n.R

/**
 * Selector de fondo de chat. Cada fila muestra una preview a pequeña escala
 * (ChatWallpaper dibuja el mismo motif que el fondo real) + nombre + descripción
 * + check si está activo. Click cambia el wallpaper de inmediato.
 */
@Composable
fun WallpaperPickerScreen(onBack: () -> Unit, viewModel: WallpaperPickerViewModel = hiltViewModel()) {
    val palette = LocalPalette.current
    // Collection is lifecycle-aware, so updates are only taken while the screen is at least
    // started; each new value recomposes every row.
    val selected by viewModel.selected.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().background(palette.bgBase)) {
        SettingsSubBar(stringResource(R.string.common_screen_titles_wallpapers), onBack)
        // Scroll is applied before padding, so the padding sits inside the scrolling content and
        // scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(
                stringResource(R.string.wallpapers_picker_intro),
                color = palette.textMuted,
                style = DSFont.body,
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.xs),
            )
            // Rows follow the enum's declaration order, so reordering WallpaperKind entries
            // reorders this list.
            WallpaperKind.entries.forEach { kind ->
                WallpaperRow(kind = kind, isSelected = selected == kind) {
                    viewModel.select(kind)
                }
            }
        }
    }
}

@Composable
private fun WallpaperRow(kind: WallpaperKind, isSelected: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The click handler is attached before the padding, so the padded area also belongs to the
    // element that receives the click. The background and border share the same corner radius, and
    // their colors switch together on selection.
    Row(
        Modifier
            .fillMaxWidth()
            .pressableOpacity(onClick = onClick)
            .background(
                if (isSelected) palette.accentAlpha08 else palette.bgElevated,
                RoundedCornerShape(Radius.lg),
            )
            .border(
                1.dp,
                if (isSelected) palette.accent else palette.stroke,
                RoundedCornerShape(Radius.lg),
            )
            .padding(Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Preview 64×64 — el mismo composable que el fondo real, escalado.
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(Radius.md))
                .border(1.dp, palette.stroke, RoundedCornerShape(Radius.md)),
        ) {
            // The clip above rounds off the corners of the wallpaper drawing, and the border is
            // drawn on top of it.
            ChatWallpaper(kind, Modifier.fillMaxSize())
        }

        // The weight gives the text column whatever width remains after the 64dp preview and the
        // 22dp trailing slot. Long descriptions wrap instead of pushing the checkmark out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                stringResource(kind.labelRes),
                color = palette.textPrimary,
                style = DSFont.body.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                stringResource(kind.descriptionRes),
                color = palette.textMuted,
                style = TextStyle(fontSize = 13.sp),
            )
        }

        // An empty 22dp box stands in for the checkmark, so text width and row layout stay the
        // same whether or not the row is selected.
        if (isSelected) DSIconView(DSIcon.Checkmark, size = 22.dp, tint = palette.accent)
        else Box(Modifier.size(22.dp))
    }
}

/**
 * The when expression has no else branch, so adding a WallpaperKind entry fails to compile until
 * it is mapped here.
 */
val WallpaperKind.labelRes: Int
    get() = when (this) {
        WallpaperKind.Minimal -> R.string.wallpapers_variants_minimal_label
        WallpaperKind.Grid -> R.string.wallpapers_variants_grid_label
        WallpaperKind.Glow -> R.string.wallpapers_variants_glow_label
        WallpaperKind.Classic -> R.string.wallpapers_variants_classic_label
    }

/**
 * This mapping must stay in step with labelRes: every kind needs both a label and a description to
 * render a row.
 */
val WallpaperKind.descriptionRes: Int
    get() = when (this) {
        WallpaperKind.Minimal -> R.string.wallpapers_variants_minimal_description
        WallpaperKind.Grid -> R.string.wallpapers_variants_grid_description
        WallpaperKind.Glow -> R.string.wallpapers_variants_glow_description
        WallpaperKind.Classic -> R.string.wallpapers_variants_classic_description
    }
