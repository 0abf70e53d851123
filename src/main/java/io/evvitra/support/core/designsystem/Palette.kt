/*
 * Defines two fixed colour sets, dark and light, each as one positional Palette, and a composition
 * local that hands the chosen set to composables. Both sets share one accent and build their
 * tinted accent slots from it with alpha copies. Palette takes 31 colours in a fixed order and
 * stores all but three of them as members. Reading LocalPalette where no theme has provided a
 * value yields the dark set.
 */
package io.evvitra.support.core.designsystem

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Shared by both palettes: the accent slot and all five accentAlpha slots derive from it, so
 * changing it retints both sets at once.
 */
private val Accent: Color = Color(0xFF6E58F4)

/**
 * Arguments bind by position to Palette's parameters, and every slot has the same type, so a
 * swapped or missing line compiles and miscolours the UI without warning. The last slot repeats
 * the first slot's value.
 */
val DarkPalette: Palette = Palette(
    Color(0xFF07080A),
    Color(0xFF0D0F12),
    Color(0xFF131619),
    Accent,
    Color(0xFF5846C8),
    Color(0xFFE8E9E9),
    Color(0xFF9B9C9E),
    Color(0xFF686B6E),
    Color(0xFF1E2328),
    Color(0xFF2A2F36),
    Color.White.copy(alpha = 0.06f),
    Color(0xFF22C55E),
    Color(0xFFF59E0B),
    Color(0xFFEF4444),
    Color(0xFFF87171),
    Color(0xFF5B8DEF),
    Accent.copy(alpha = 0.4f),
    Accent.copy(alpha = 0.25f),
    Accent.copy(alpha = 0.15f),
    Accent.copy(alpha = 0.08f),
    Accent.copy(alpha = 0.5f),
    Color.White.copy(alpha = 0.06f),
    Color.White.copy(alpha = 0.05f),
    Color(0xFFF87171).copy(alpha = 0.08f),
    Color(0xFFF87171).copy(alpha = 0.2f),
    Color(0xFF121418).copy(alpha = 0.95f),
    Color(0xFF323741).copy(alpha = 0.8f),
    Color.Black,
    Color(0xFF0D0F12).copy(alpha = 0.78f),
    Color.White.copy(alpha = 0.08f),
    Color(0xFF07080A)
)

/**
 * Same slot order as DarkPalette and the same accent-derived slots, but the hairline, overlay and
 * fill slots use black at low alpha where the dark set uses white.
 */
val LightPalette: Palette = Palette(
    Color(0xFFF7F7F9),
    Color(0xFFFFFFFF),
    Color(0xFFE5E7EB),
    Accent,
    Color(0xFF5846C8),
    Color(0xFF17181A),
    Color(0xFF5F6266),
    Color(0xFF8E9196),
    Color(0xFFE2E4E8),
    Color(0xFFECECEF),
    Color.Black.copy(alpha = 0.06f),
    Color(0xFF22C55E),
    Color(0xFFF59E0B),
    Color(0xFFEF4444),
    Color(0xFFDC2626),
    Color(0xFF5B8DEF),
    Accent.copy(alpha = 0.4f),
    Accent.copy(alpha = 0.25f),
    Accent.copy(alpha = 0.15f),
    Accent.copy(alpha = 0.08f),
    Accent.copy(alpha = 0.5f),
    Color.Black.copy(alpha = 0.05f),
    Color.Black.copy(alpha = 0.04f),
    Color(0xFFEF4444).copy(alpha = 0.08f),
    Color(0xFFEF4444).copy(alpha = 0.2f),
    Color.White.copy(alpha = 0.95f),
    Color.Black.copy(alpha = 0.08f),
    Color.Black,
    Color(0xFFFAFAFC).copy(alpha = 0.78f),
    Color.Black.copy(alpha = 0.08f),
    Color(0xFFF7F7F9)
)

/**
 * Being static, providing a different palette recomposes the whole subtree under the provider
 * rather than only the composables that read it.
 */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { DarkPalette }

/**
 * The app's colours, in the slot order DarkPalette and LightPalette fill. Slots no screen reads
 * are taken as plain parameters and kept as no member.
 */
@Suppress("UNUSED_PARAMETER")
class Palette(
    val bgBase: Color,
    val bgElevated: Color,
    val bgSkeleton: Color,
    val accent: Color,
    val accentPressed: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val stroke: Color,
    bgRaised: Color,
    val strokeHairline: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val errorText: Color,
    val readStatus: Color,
    val accentAlpha40: Color,
    val accentAlpha25: Color,
    val accentAlpha15: Color,
    val accentAlpha08: Color,
    val accentAlpha50: Color,
    val strokeOverlay: Color,
    val separatorLight: Color,
    val errorAlpha08: Color,
    val errorAlpha20: Color,
    val surfaceOverlay: Color,
    val fillNeutral: Color,
    val backdrop: Color,
    tabBarFill: Color,
    val tabBarStroke: Color,
    statusBar: Color,
)
