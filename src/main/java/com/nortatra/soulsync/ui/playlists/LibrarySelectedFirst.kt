/*
 * Callback for a library pick: it stores the chosen library in caller-owned state, then switches
 * the editor page state to ITEMS.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.MutableState

import com.nortatra.soulsync.data.MeridianLibrary

internal class LibrarySelectedFirst(
    private val library: MutableState<MeridianLibrary>,
    private val page: MutableState<EditorPage>,
) : (MeridianLibrary) -> Unit {
    override fun invoke(selected: MeridianLibrary) {
        library.value = selected
        page.value = EditorPage.ITEMS
    }
}
