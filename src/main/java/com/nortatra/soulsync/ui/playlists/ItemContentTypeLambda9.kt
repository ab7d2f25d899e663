/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.nortatra.soulsync.ui.playlists

class ItemContentTypeLambda9(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
