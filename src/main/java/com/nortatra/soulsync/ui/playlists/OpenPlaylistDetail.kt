/*
 * Click callback that navigates to the detail route of one playlist, identified by its id.
 */
package com.nortatra.soulsync.ui.playlists

import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.Playlist

internal class OpenPlaylistDetail(private val playlist: Playlist) : () -> Unit {
    override fun invoke() = AppRouter.push(Route.PlaylistDetail(playlist.id))
}
