package com.nortatra.soulsync.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.ui.components.SheetHeader

@Composable
private fun QueueSheet(onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        SheetHeader(title = stringResource(R.string.player_queue), action = stringResource(R.string.done), onAction = onClose)
        LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val items = PlayerEngine.items
            itemsIndexed(items) { index, item ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Labels are one-based (index 0 shows "1"). The fixed 24dp monospace column
                    // keeps titles lined up across rows.
                    Text("${index + 1}", modifier = Modifier.width(24.dp), color = MutedInk, fontFamily = FontFamily.Monospace)
                    // The weight lets the text take only the width left over, so long titles never
                    // push the play button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(item.name, color = Ink, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${item.artist} / ${item.album}", color = MutedInk, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // skipTo gets the zero-based index, so the button plays the row whose label
                    // shows index + 1.
                    PlayerRoundButton(SyncIcon.Play, onClick = { PlayerEngine.skipTo(index, autoPlay = true) }, modifier = Modifier.size(38.dp), iconSize = 15.dp)
                }
            }
        }
    }
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when the float changes.
 */
private fun artworkValue(state: State<Float>): Float = state.value
