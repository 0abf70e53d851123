package io.evvitra.support.feature.chat

/** @suppress Internal bridge callback. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
