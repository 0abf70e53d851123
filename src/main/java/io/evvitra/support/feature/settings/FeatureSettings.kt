/*
 * Builds the settings tab with Jetpack Compose Navigation. A nested NavHost starts at the root
 * settings screen, whose callbacks push route strings, and each sub-screen pops back through its
 * onBack. The sub-screens can share a top bar that draws a back chevron and a centred title in
 * colours from LocalPalette. Press feedback comes from a modifier that shares one remembered
 * interaction source between clickable and graphicsLayer.
 */
package io.evvitra.support.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.ThemeManager
import io.evvitra.support.core.l10n.R

// Settings tab — hosts the root settings screen and its sub-screens in a nested NavController.
@Composable
fun SettingsTab(
    themeManager: ThemeManager,
    modifier: Modifier = Modifier,
    deregisterPush: suspend () -> Unit = {},
) {
    // Remembered in this composition, so this back stack survives recomposition and is separate
    // from any outer NavController.
    val nav = rememberNavController()
    NavHost(
        navController = nav,
        startDestination = "settings/root",
        modifier = modifier.fillMaxSize(),
    ) {
        // Each route string must match the string passed to nav.navigate, because navigating to a
        // route missing from the graph throws.
        composable("settings/root") {
            // deregisterPush is passed through unchanged, and its default is a no-op.
            SettingsScreen(
                themeManager = themeManager,
                onOpenWallpaperPicker = { nav.navigate("settings/wallpaper-picker") },
                onOpenLocalePicker = { nav.navigate("settings/locale-picker") },
                onOpenDeleteAccount = { nav.navigate("settings/delete-account") },
                deregisterPush = deregisterPush,
            )
        }
        composable("settings/locale-picker") {
            // All sub-screens are pushed from the root in this graph, so popping returns to the
            // root settings screen.
            LocalePickerScreen(onBack = { nav.popBackStack() })
        }
        composable("settings/wallpaper-picker") {
            WallpaperPickerScreen(onBack = { nav.popBackStack() })
        }
        composable("settings/delete-account") {
            DeleteAccountScreen(onBack = { nav.popBackStack() })
        }
    }
}

/** Top bar for the settings sub-screens (locale / wallpaper / delete): a 56-dp row below the status bar with a
 * centred title and a 56-dp back chevron slot at the start. */
@Composable
internal fun SettingsSubBar(title: String, onBack: () -> Unit) {
    val palette = LocalPalette.current
    // Background comes before statusBarsPadding so the elevated colour also fills behind the
    // status bar, and height comes after it, so the bar totals the inset plus 56 dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.bgElevated)
            .statusBarsPadding()
            .height(56.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 56 dp square gives a touch target larger than the 24 dp icon.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .size(56.dp)
                .pressableOpacity(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(
                icon = DSIcon.ChevronLeft,
                size = 24.dp,
                tint = palette.textPrimary,
                contentDescription = stringResource(R.string.common_a11y_back),
            )
        }
        // The title is centred across the full bar width, not within the space after the chevron
        // slot.
        Text(
            text = title,
            color = palette.textPrimary,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

/** Clickable without ripple that lowers the alpha while pressed. */
@Composable
internal fun Modifier.pressableOpacity(pressedAlpha: Float = 0.7f, enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Remembered so the same source persists across recompositions: clickable emits press
    // interactions into it and collectIsPressedAsState reads them back.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    return this
        .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick)
        .graphicsLayer { alpha = if (pressed) pressedAlpha else 1f }
}
