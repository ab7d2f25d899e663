package com.nortatra.soulsync.ui.profiles

/** Maps an index to the content type of the item at that position. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * idx must lie within items; contentType is applied to the item at that position.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
