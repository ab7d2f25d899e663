/*
 * Opens the menu for one playlist by storing that playlist's id in the shared menu state.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.MutableState
import com.nortatra.soulsync.data.Playlist

internal class PlaylistMenuOpen(private val playlist: Playlist, private val menuFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = playlist.id
    }
}
