/*
 * Renders chat text with every http(s) URL turned into a tappable, underlined link in the
 * palette's accent color. LinkifiedText builds the link style from the current palette, caches the
 * linkified string with remember and passes it to Text. linkify walks the regex matches in order,
 * copying the plain gaps between them and wrapping each URL in a Url link annotation.
 */
package io.evvitra.support.feature.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette

// Matches http(s) URLs only, excluding common trailing punctuation.
private val URL_REGEX = Regex(
    """(https?://[^\s<>()\[\]{}"']+[^\s<>()\[\]{}"',.;:!?»])""",
    RegexOption.IGNORE_CASE
)

@Composable
fun LinkifiedText(text: String, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = palette.accent,
            textDecoration = TextDecoration.Underline,
        )
    )

    // Compute the annotated string once per (text, link styles); recomputing on every
    // recomposition would re-walk the regex and re-allocate spans for nothing.
    val annotated = remember(text, linkStyles) { linkify(text, linkStyles) }

    Text(
        text = annotated,
        modifier = modifier,
        color = palette.textPrimary,
        style = DSFont.body,
    )
}

private fun linkify(text: String, linkStyles: TextLinkStyles): AnnotatedString {
    // Text without "http" cannot match the regex, so it skips the regex scan and spans entirely.
    if (!text.contains("http", ignoreCase = true)) return AnnotatedString(text)
    return buildAnnotatedString {
        var cursor = 0
        URL_REGEX.findAll(text).forEach { match ->
            if (match.range.first > cursor) {
                append(text.substring(cursor, match.range.first))
            }
            val url = match.value
            val pushed = pushLink(
                LinkAnnotation.Url(
                    url = url,
                    styles = linkStyles
                )
            )
            // The finally pops the link even if append throws, so the builder's annotation stack
            // stays balanced.
            try {
                append(url)
            } finally {
                pop(pushed)
            }
            cursor = match.range.last + 1
        }
        // Appends the trailing plain text, such as that final period.
        if (cursor < text.length) {
            append(text.substring(cursor))
        }
    }
}
