/*
 * Draws one library tile whose look follows two flags from the caller. Selected sets the border
 * colour and width, fills the badge and shows a check; locked dims the tile and shows a lock.
 */
package com.nortatra.soulsync.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.data.MeridianLibrary
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul

/**
 * A library tile: the library's icon in its meridian colour, its name and code, a check when
 * selected and a lock when it is premium without access. The caller makes it clickable.
 */
@Composable
fun MeridianTile(library: MeridianLibrary, selected: Boolean, locked: Boolean) {
    val info = library.info
    // Selected tiles get a 2 dp border in the library's colour, others a 1 dp card border. Locked
    // tiles are drawn at 60% opacity.
    Column(
        Modifier
            .fillMaxWidth()
            .soulCard(12.dp, 14.dp, if (selected) info.color else Soul.cardBorder, if (selected) 2.dp else 1.dp)
            .alpha(if (locked) 0.6f else 1f),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SoulIconBadge(info.icon, 36.dp, info.color, filled = selected)
            Spacer(Modifier.weight(1f))
            // The lock wins over the check, so a tile that is both locked and selected shows only
            // the lock. With neither flag, the corner stays empty.
            when {
                locked -> Icon(SoulIcons.lock, null, Modifier.size(16.dp), Soul.muted)
                selected -> Icon(SoulIcons.checkCircle, null, Modifier.size(18.dp), info.color)
            }
        }
        // Long names wrap to two lines, then end with an ellipsis.
        Text(library.name, color = Soul.ink, style = Soul.title(14.sp), maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        Text(info.code, color = info.color, style = Soul.body(11.sp))
    }
}
