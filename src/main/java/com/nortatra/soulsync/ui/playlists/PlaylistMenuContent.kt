/*
 * Builds the Play and Delete entries of one playlist's dropdown menu. Both entries close the menu
 * through the shared menu state. Delete only stores the playlist in the pending-delete state and
 * removes nothing itself.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nortatra.soulsync.data.Playlist

internal class PlaylistMenuContent(private val playlist: Playlist, private val menuFor: MutableState<Int?>, private val pendingDelete: MutableState<Playlist?>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Keying remember on the playlist keeps one callback object across recompositions and
        // makes a new one when the playlist changes.
        DropdownMenuItem(text = PlaylistsScreenSingletons.playText, onClick = remember(playlist) { PlayPlaylistAndCloseMenu(playlist, menuFor) }, leadingIcon = PlaylistsScreenSingletons.playIcon)
        DropdownMenuItem(text = PlaylistsScreenSingletons.deleteText, onClick = remember(playlist) { RequestDeletePlaylist(playlist, menuFor, pendingDelete) }, leadingIcon = PlaylistsScreenSingletons.deleteIcon)
    }
}
