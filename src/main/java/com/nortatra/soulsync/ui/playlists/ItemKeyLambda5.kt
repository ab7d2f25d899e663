/*
 * Turns an index into a key by applying key to items[index].
 */
package com.nortatra.soulsync.ui.playlists

class ItemKeyLambda5(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
