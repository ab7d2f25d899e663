package com.nortatra.soulsync.ui.playlists

import com.nortatra.soulsync.data.AffirmationItem

/**
 * Adapts an (index, item) key function to an index-only one; every index must be valid in items.
 */
private class ItemKey(
    private val key: (Int, AffirmationItem) -> Any,
    private val items: List<AffirmationItem>,
) : (Int) -> Any {
    /** Passes the position and the item at it to the caller's key function. */
    override fun invoke(i: Int): Any = key(i, items[i])
}
