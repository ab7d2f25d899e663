package com.nortatra.soulsync.ui.profiles

/** Maps an index to the key of the item at that position. */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * idx must lie within items; the key function receives the item, not its index.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
