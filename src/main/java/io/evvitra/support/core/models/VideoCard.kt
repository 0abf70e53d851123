package io.evvitra.support.core.models

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Видео-карточка, которую присылает поддержка в поле `card`. */
data class VideoCard(
    val url: String,
    val title: String?,
    val poster: String?,
) {
    companion object {
        /** A card without a string `url` gives null. */
        fun parse(raw: JsonElement?): VideoCard? {
            val obj = raw as? JsonObject ?: return null
            fun text(key: String) = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            return VideoCard(text("url") ?: return null, text("title"), text("poster"))
        }
    }
}
