/*
 * Menu action that first closes the playlist menu, then starts playback of the captured playlist
 * through the player engine.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.MutableState
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.Playlist

internal class PlayPlaylistAndCloseMenu(private val playlist: Playlist, private val menuFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        PlayerEngine.start(playlist)
    }
}
