/*
 * Draws one lazy-list entry by reading the element at an index as a row of MeridianLibrary values
 * and showing it with LibraryRow. The row also gets the picked affirmations and a
 * LibrarySelectedSecond open callback, which shares the library and page states.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.MeridianLibrary

class LibraryRowItem5b(
    private val items: List<*>,
    private val picked: SnapshotStateList<*>,
    private val libraryDelegate: MutableState<*>,
    private val pageDelegate: MutableState<*>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Each element must itself be a list, or this cast throws ClassCastException.
        val item = items[index] as List<*>
        // remember builds the callback only once for this spot in the composition.
        val onAction = remember { LibrarySelectedSecond(libraryDelegate as MutableState<MeridianLibrary>, pageDelegate as MutableState<EditorPage>) }
        LibraryRow(
            row = item as List<MeridianLibrary>,
            picked = picked as List<AffirmationItem>,
            onOpen = onAction,
        )
    }
}
