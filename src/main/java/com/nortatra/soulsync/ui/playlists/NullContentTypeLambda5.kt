/*
 * Content type function that ignores its argument and always returns null.
 */
package com.nortatra.soulsync.ui.playlists

object NullContentTypeLambda5 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
