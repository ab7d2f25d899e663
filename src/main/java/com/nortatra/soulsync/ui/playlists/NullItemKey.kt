/*
 * Key function that returns null for every item it receives.
 */
package com.nortatra.soulsync.ui.playlists

object NullItemKey : Function1<Any?, Nothing?> {
   override fun invoke(it: Any?) = null
}
