/*
 * Renders a sign-up consent row: a custom animated checkbox glyph beside a sentence whose terms
 * and privacy phrases are tappable links. The caller owns the checked state, and a tap on the row
 * hands the new value back through onCheckedChange. The error flag only changes the border while
 * the box is unchecked. Each link passes its page key, "terms" or "privacy", to openLegalPage,
 * which appends it to a base chosen by locale and opens it in a Custom Tab tinted with the
 * palette's elevated background.
 */
package io.evvitra.support.feature.auth.components

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.LocaleManager
import io.evvitra.support.core.l10n.R

/**
 * Stateless: checked is shown as given, and a tap calls onCheckedChange with the negated value, so
 * nothing changes unless the caller stores the new value.
 */
@Composable
fun EulaCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    error: Boolean = false,
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Read here during composition because LocalPalette can only be read there; openLegalPage runs
    // later from a click callback, so it gets the color as a plain ARGB Int.
    val toolbarColor = palette.bgElevated.toArgb()
    // toggleable sits on the Row, so a tap anywhere in the row, label included, flips the state,
    // and accessibility treats the row as one checkbox.
    Row(
        modifier = modifier
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        CheckBoxGlyph(checked, error)
        EulaLabel(onLegalPage = { page -> openLegalPage(context, page, toolbarColor) })
    }
}

@Composable
private fun CheckBoxGlyph(checked: Boolean, error: Boolean) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(Radius.sm)
    // Order matters: checked wins over error, so a checked box shows the accent border even when
    // error is true.
    val border: Color = when {
        checked -> palette.accent
        error -> palette.error
        else -> palette.stroke
    }
    // Springs between 0.01 and 1, so the scale stays just above zero.
    val mark by animateFloatAsState(
        if (checked) 1f else 0.01f,
        spring(dampingRatio = 0.6f),
        label = "eula-check",
    )
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .size(22.dp)
            .background(if (checked) palette.accent else Color.Transparent, shape)
            .border(1.5.dp, border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // 28.dp * 0.5f gives a 14.dp checkmark centred in the 22.dp box.
        DSIconView(
            DSIcon.Checkmark,
            28.dp * 0.5f,
            Color.White,
            modifier = Modifier.graphicsLayer {
                // Alpha switches at once with checked while the scale animates, so unchecking
                // hides the mark immediately instead of showing it shrink.
                scaleX = mark; scaleY = mark; alpha = if (checked) 1f else 0f
            },
        )
    }
}

@Composable
private fun EulaLabel(onLegalPage: (String) -> Unit) {
    val palette = LocalPalette.current
    val style = TextLinkStyles(
        SpanStyle(color = palette.accent, fontWeight = FontWeight.SemiBold))
    // Joins five resources in order: prefix, terms link, conjunction, privacy link, suffix. Any
    // spacing between the parts must come from the resource strings themselves.
    val annotated = buildAnnotatedString {
        append(stringResource(R.string.auth_eula_prefix))
        // The tag and the page key are the same string, and the key becomes the last path segment
        // of the legal URL.
        withLink(LinkAnnotation.Clickable("terms", style) { onLegalPage("terms") }) {
            append(stringResource(R.string.auth_eula_terms_link))
        }
        append(stringResource(R.string.auth_eula_conjunction))
        withLink(LinkAnnotation.Clickable("privacy", style) { onLegalPage("privacy") }) {
            append(stringResource(R.string.auth_eula_privacy_link))
        }
        append(stringResource(R.string.auth_eula_suffix))
    }
    Text(
        annotated,
        style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
        color = palette.textSecondary,
    )
}

// Opens the legal page in a Custom Tab, using the Russian edition when the effective locale is "ru".
private fun openLegalPage(context: Context, page: String, toolbarColor: Int) {
    // Only an effective locale exactly equal to "ru" picks the Russian base; every other value
    // falls back to the default one.
    val base = if (LocaleManager.effective(context) == "ru")
        "https://legal-host.example/legal/ru/"
    else "https://legal-host.example/legal/"
    val intent = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(
            CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build(),
        )
        .setShowTitle(true)
        .build()
    // The page key is appended to the base as it is, so "privacy" yields the base followed
    // directly by "privacy".
    intent.launchUrl(context, Uri.parse("$base$page"))
}
