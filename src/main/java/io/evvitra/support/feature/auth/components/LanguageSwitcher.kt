/*
 * Shows a 44dp glass circle with a globe glyph that switches the app language between Russian and
 * English on tap, plus a small flag badge for the current language. The current locale is read
 * from LocaleManager on each composition, and that one value chooses both the badge and the locale
 * a tap applies. The badge is offset 5dp past the bottom-right corner, which does not change
 * layout size, so it spills over the circle without enlarging the switcher.
 */
package io.evvitra.support.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.glassSurface
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.l10n.LocaleManager
import io.evvitra.support.core.l10n.R

/**
 * Круглая капсула с флагом текущего языка, кликом переключает
 * RU ↔ EN через [LocaleManager].
 */
@Composable
fun LanguageSwitcher(modifier: Modifier = Modifier, hazeState: HazeState? = null) {
    val c = LocalPalette.current
    // The click lambda captures this context and passes it to LocaleManager.apply.
    val ctx = LocalContext.current
    // Only the exact string "en" counts as English. For "en" the badge is 🇬🇧 and a tap applies Ru.
    // Any other result, for example "ru", shows 🇷🇺 and a tap applies En.
    val current = LocaleManager.effective(ctx)
    val flag = if (current == "en") "🇬🇧" else "🇷🇺"
    // The target is fixed when the lambda is built, so a tap always applies the locale opposite to
    // the one shown by the badge.
    val nextLocale = if (current == "en") LocaleManager.AppLocale.Ru else LocaleManager.AppLocale.En
    // Явный ContentDescription для TalkBack вместо озвучивания emoji-флага.
    val langLabel = stringResource(R.string.settings_language_label)

    // outer Box: glass circle 44×44 + small flag-pill в bottom-right corner.
    Box(modifier = modifier.size(44.dp), contentAlignment = Alignment.Center) {
        // This circle is placed before the flag Text in the outer Box, so the badge is drawn on
        // top of it. clip comes before clickable so the press indication stays inside the circle.
        // semantics gives the tap target the language setting label.
        Box(
            modifier = Modifier
                .size(44.dp)
                .glassSurface(
                    state = hazeState,
                    shape = CircleShape,
                    strokeColor = c.strokeOverlay,
                )
                .clip(CircleShape)
                .clickable(onClick = {
                    LocaleManager.apply(ctx, nextLocale)
                })
                .semantics { contentDescription = langLabel },
            contentAlignment = Alignment.Center,
        ) {
            // The globe is a fixed 20dp inside the 44dp circle and is centered by the inner Box's
            // contentAlignment.
            DSIconView(
                icon = DSIcon.Globe,
                size = 20.dp,
                tint = c.accent,
            )
        }
        // Flag-pill (текущий язык) в bottom-right overlap'ит glass-circle.
        Text(
            text = flag,
            style = TextStyle(fontSize = 12.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 5.dp, y = 5.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(c.bgBase, CircleShape)
                .border(1.dp, c.strokeOverlay, CircleShape)
                .wrapContentSize(Alignment.Center),
        )
    }
}
