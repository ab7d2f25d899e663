/*
 * Fixed set of four editor pages, with ordinals 0 to 3 in declared order.
 */
package com.nortatra.soulsync.ui.playlists

internal enum class EditorPage { MAIN, LIBRARY, ITEMS, PROFILE }
