/*
 * Content-type lookup by item index; every index yields null.
 */
package com.nortatra.soulsync.ui.playlists

import com.nortatra.soulsync.data.AffirmationItem

private class ItemContentType(
    private val items: List<AffirmationItem>,
) : (Int) -> Any? {
    /** Rows carry no content type. */
    override fun invoke(i: Int): Any? {
        // An out-of-range index still throws here.
        items[i]
        return null
    }
}
