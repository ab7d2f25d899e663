/*
 * Handles a library choice by writing it into the shared library state and then setting the shared
 * editor page to ITEMS.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.MutableState

import com.nortatra.soulsync.data.MeridianLibrary

internal class LibrarySelectedSecond(
    private val library: MutableState<MeridianLibrary>,
    private val page: MutableState<EditorPage>,
) : (MeridianLibrary) -> Unit {
    override fun invoke(selected: MeridianLibrary) {
        library.value = selected
        page.value = EditorPage.ITEMS
    }
}
