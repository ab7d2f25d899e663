/*
 * Renders rows for two playlist screens. An editor row shows an item's library color dot, title
 * and affirmation, and moves or removes the item by editing a snapshot list at the row's index. A
 * playlists-list row opens its playlist on tap and a dropdown on long press. One shared menuFor
 * state holds the id whose menu is shown.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.MeridianInfo
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

/** One playlist row: meridian color dot + title/affirmation + reorder + remove. */
/** Reorder / remove handled here via the editor's mutable list. */
private class PlaylistEditorRowContent(
    private val items: List<AffirmationItem>,
    private val itemsState: SnapshotStateList<AffirmationItem>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Display reads items, but the buttons below edit itemsState at this same index; both
        // lists must share order, or a button acts on a different item than the row shows.
        val item = items[index]
        val libColor = MeridianInfo.forLibrary(item.libraryId).color
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(Soul.smallCorner)).background(Soul.card)
                .border(1.dp, Soul.cardBorder, RoundedCornerShape(Soul.smallCorner)).padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(libColor))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column only the width left after the dot and the three
            // icons, which keeps the icons on screen.
            Column(Modifier.weight(1f)) {
                Text(item.title, style = Soul.title(14.sp), color = Soul.ink)
                Text(item.affirmation, style = Soul.body(13.sp), color = Soul.inkSoft, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Explicit up/down controls, then remove.
            SmallIcon(SoulIcons.expandLess, enabled = index > 0, onClick = remember(index) { { itemsState.add(index - 1, itemsState.removeAt(index)) } })
            // Moving down removes the item and reinserts it one slot later: in [A, B, C], index 0
            // gives [B, A, C]. The button is disabled on the last row.
            SmallIcon(SoulIcons.expandMore, enabled = index < itemsState.lastIndex, onClick = remember(index) { { itemsState.add(index + 1, itemsState.removeAt(index)) } })
            // Removing shifts later rows up; handlers are remembered per index, so a shifted row
            // gets new lambdas for its new position.
            SmallIcon(SoulIcons.close, tint = Soul.softAlert, onClick = remember(index) { { itemsState.removeAt(index) } })
        }
    }
}

/** One row of the playlists list: the row card, opened by a tap, with its play / delete menu on a long press. */
class PlaylistItemContent(private val items: List<Playlist>, private val menuFor: MutableState<Int?>, private val pendingDelete: MutableState<Playlist?>) {
   @Composable
   operator fun invoke(scope: LazyItemScope, index: Int) {
      val playlist: Playlist = items[index]
      Box {
         // Tap and long-press handlers are remembered per playlist and rebuilt only when it
         // changes.
         val openMenu = remember(playlist) { PlaylistMenuOpen(playlist, menuFor) }
         val openDetail = remember(playlist) { OpenPlaylistDetail(playlist) }
         // Tap opens the playlist, long press opens its menu.
         Box(modifier = Modifier.combinedClickable(onLongClick = openMenu, onClick = openDetail)) {
            PlaylistRowCard(playlist)
         }
         // A row shows its menu only while menuFor holds its playlist id; writing any other value
         // into menuFor hides it.
         val expanded: Boolean = menuFor.value == playlist.id
         val closeMenu = remember { CloseMenu(menuFor) }
         DropdownMenu(expanded = expanded, onDismissRequest = closeMenu) {
            // Menu entries get the playlist and both shared states, and are invoked with the
            // dropdown's column scope.
            PlaylistMenuContent(playlist, menuFor, pendingDelete)(this)
         }
      }
   }
}
