/*
 * Renders one row of a list of affirmations that can be picked for a playlist, drawing item `i` of
 * `items` each time it is invoked. Rows whose id is already in `existing` are dimmed, shown as
 * checked and cannot be clicked. Other rows add or remove themselves from `picked` by id when
 * tapped. Both lists are snapshot state, so a change to either one recomposes the rows that read
 * it.
 */
package com.nortatra.soulsync.ui.playlists

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortatra.soulsync.data.AffirmationItem
import com.nortatra.soulsync.data.MeridianLibrary
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.theme.Soul

class PlaylistEditorItemContent(private val items: List<AffirmationItem>, private val existing: SnapshotStateList<AffirmationItem>, private val picked: SnapshotStateList<AffirmationItem>, private val library: MeridianLibrary?) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
      // `i` must be a valid index into `items`, or this throws.
      val item = items[i]
      // Matching is by id, not by object equality, so an equal-id copy still counts as present.
      val already = existing.any { it.id == item.id }
      val sel = picked.any { it.id == item.id }

      // Toggles the item in the picked list
      val onPick: () -> Unit = remember(item) {
        {
          // Reads `picked` again at click time instead of using `sel`, because `remember(item)`
          // keeps this lambda across recompositions and a captured `sel` would be out of date.
          // `removeAll` also drops any duplicate entries with the same id.
          if (picked.any { it.id == item.id }) picked.removeAll { it.id == item.id } else picked.add(item)
        }
      }

      // Clicks are turned off for rows in `existing`, so those items cannot be added to `picked`.
      Row(
          modifier = Modifier.fillMaxWidth().alpha(if (already) 0.55f else 1f)
            .clip(RoundedCornerShape(Soul.smallCorner))
            .background(Soul.card)
            .clickable(enabled = !already, onClick = onPick)
            .padding(12.dp),
          verticalAlignment = Alignment.Top
      ) {
        Icon(if (already || sel) SoulIcons.checkCircle else SoulIcons.circle, null,
          Modifier.size(22.dp), tint = if (already) Soul.faint else (library?.info?.color ?: Soul.plum))
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          Text(item.title, color = Soul.ink, style = Soul.title(15.sp))
          Text(item.affirmation, color = Soul.inkSoft, style = Soul.body(13.sp))
        }
      }
    }
}
