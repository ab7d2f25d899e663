/*
 * Turns a per-item content-type function into a per-index lookup over a list.
 */
package com.nortatra.soulsync.ui.playlists

class ItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
   override fun invoke(index: Int): Any? {
      return contentType(items[index]);
   }
}
