/*
 * Delete menu action that closes the menu and marks the playlist as pending deletion, without
 * removing it itself.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.MutableState
import com.nortatra.soulsync.data.Playlist

internal class RequestDeletePlaylist(private val playlist: Playlist, private val menuFor: MutableState<Int?>, private val pendingDelete: MutableState<Playlist?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        pendingDelete.value = playlist
    }
}
