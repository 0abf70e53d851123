/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package io.evvitra.support.feature.chat

/** @suppress Internal bridge callback. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
