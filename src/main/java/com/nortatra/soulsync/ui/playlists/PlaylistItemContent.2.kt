package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.nortatra.soulsync.data.Playlist

class PlaylistItemContent(private val items: List<Playlist>, private val menuFor: MutableState<Int?>, private val pendingDelete: MutableState<Playlist?>) {
   @Composable
   operator fun invoke(scope: LazyItemScope, index: Int) {
      // index must be valid for items, or the list lookup throws.
      val playlist: Playlist = items[index]
      Box {
         val openMenu = remember(playlist) { PlaylistMenuOpen(playlist, menuFor) }
         val openDetail = remember(playlist) { OpenPlaylistDetail(playlist) }
         // Tap opens the playlist, long press opens its menu.
         Box(modifier = Modifier.combinedClickable(onLongClick = openMenu, onClick = openDetail)) {
            PlaylistRowCard(playlist)
         }
         // Rows share one menuFor, so at most one row's menu is expanded at a time.
         val expanded: Boolean = menuFor.value == playlist.id
         val closeMenu = remember { CloseMenu(menuFor) }
         DropdownMenu(expanded = expanded, onDismissRequest = closeMenu) {
            // Passing this runs the items inside the menu's ColumnScope.
            PlaylistMenuContent(playlist, menuFor, pendingDelete)(this)
         }
      }
   }
}
