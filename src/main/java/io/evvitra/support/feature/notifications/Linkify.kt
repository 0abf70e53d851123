package io.evvitra.support.feature.notifications

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration

/**
 * Минимальный «линкификатор» — превращает в inline-ссылки только http(s)
 * URL.
 *
 * Возвращаемый [AnnotatedString] готов к подстановке в `Text` —
 * ссылки оформлены как [LinkAnnotation.Url] со стилем `accent` + underline.
 */
internal object Linkify {
    /**
     * Последний символ ссылки не может быть знаком препинания или
     * закрывающей кавычкой, чтобы в «см. https://example.com.» точка
     * не стала частью ссылки.
     */
    private val pattern: Regex = Regex(
        pattern = """(https?://[^\s<>()\[\]{}"']+[^\s<>()\[\]{}"',.;:!?»])""",
        option = RegexOption.IGNORE_CASE,
    )

    fun annotated(text: String, accent: Color): AnnotatedString {
        // Fast path: every match starts with "http" (case ignored), so text without it can hold no
        // link and comes back as a plain string with no annotations.
        if (!text.contains("http", ignoreCase = true)) {
            return AnnotatedString(text)
        }
        val builder = AnnotatedString.Builder()
        var cursor = 0
        for (match in pattern.findAll(text)) {
            builder.append(text.substring(cursor, match.range.first))
            val url = match.value
            val pushed = builder.pushLink(
                LinkAnnotation.Url(
                    url = url,
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = accent,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ),
                ),
            )
            // The finally keeps push and pop balanced even if the append throws.
            try {
                builder.append(url)
            } finally {
                builder.pop(pushed)
            }
            cursor = match.range.last + 1
        }
        builder.append(text.substring(cursor))
        return builder.toAnnotatedString()
    }
}
