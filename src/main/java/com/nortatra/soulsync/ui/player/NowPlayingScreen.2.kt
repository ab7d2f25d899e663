package com.nortatra.soulsync.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.MusicTrack
import com.nortatra.soulsync.ui.theme.Soul

// Entries of the overflow menu: sleep timer presets, timer cancel and stop & exit.
@Composable
private fun SleepTimerMenuItems(onStop: () -> Unit, onMenu: (Boolean) -> Unit) {
    Text(
        stringResource(R.string.sleep_timer),
        color = Soul.muted,
        style = Soul.title(13.sp),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    )
    // Preset lengths in minutes. Each entry closes the menu first, then passes the count to
    // setSleepTimer; null cancels instead.
    listOf(15, 30, 45, 60).forEach { min ->
        DropdownMenuItem(
            text = { Text(stringResource(R.string.minutes_fmt, min)) },
            onClick = { onMenu(false); PlayerEngine.setSleepTimer(min) },
            leadingIcon = { Icon(Icons.Default.Timer, null) }
        )
    }
    // The cancel entry appears only while sleepTimerEnd is positive; zero or below counts as no
    // timer set.
    if (PlayerEngine.sleepTimerEnd > 0L) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.cancel_timer)) },
            onClick = { onMenu(false); PlayerEngine.setSleepTimer(null) }
        )
    }
    HorizontalDivider()
    // Playback is stopped before onStop hands control back to the caller.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.stop_exit)) },
        onClick = { onMenu(false); PlayerEngine.stop(); onStop() },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, null) }
    )
}

// Content of the queue bottom sheet; dismissing it hides the sheet.
@Composable
private fun ColumnScope.QueueSheetContent(showQueueState: MutableState<Boolean>) {
    // The delegated var writes straight into the caller's state, so setting it false hides the
    // sheet for the owner.
    var showQueue by showQueueState
    QueueSheet { showQueue = false }
}

// Picks a track from the track menu, closes the menu and reloads the player.
private fun selectTrack(track: MusicTrack, trackMenuState: MutableState<Boolean>) {
    var showTracks by trackMenuState
    showTracks = false
    // Selecting first means refreshMusicTrack runs after the library's current track has already
    // changed.
    MusicLibrary.select(track)
    PlayerEngine.refreshMusicTrack()
}

@Composable
private fun RoundButton(icon: ImageVector, onClick: () -> Unit) {
    // Clipping before background and clickable keeps the translucent fill and the press ripple
    // inside the 40 dp circle.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.1f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = Soul.cream)
    }
}
