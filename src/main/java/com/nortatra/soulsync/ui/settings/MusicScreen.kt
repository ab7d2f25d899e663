/*
 * Shows the music library as a list of track cards where the user can pick the active track,
 * preview any track, delete imported ones, and import new audio files through the system document
 * picker. Importing is gated by AccessManager; without access the button opens the paywall
 * instead. A remembered one-slot array and previewId are shared by stopPreview and togglePreview,
 * and each new preview stops the previous one, so only one player is kept in the slot.
 * PlayerEngine.refreshMusicTrack is called after every selection, deletion or successful import.
 * Delete confirmations and import failures are driven by two nullable state values; a dialog shows
 * while the value is non-null.
 */
package com.nortatra.soulsync.ui.settings

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.MusicTrack
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulTopBar
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul

@Composable
fun MusicScreen() {
    val context = LocalContext.current
    val resources = LocalResources.current
    val previewId = remember { mutableStateOf<String?>(null) }
    // Holds the preview MediaPlayer across recompositions. It is a plain array rather than state,
    // so writing to it never recomposes; previewId is the value the rows actually read.
    val players = remember { arrayOfNulls<MediaPlayer>(1) }
    val importError = remember { mutableStateOf<String?>(null) }
    val trackToDelete = remember { mutableStateOf<MusicTrack?>(null) }

    // OpenMultipleDocuments hands back an empty list when the user cancels, which is skipped so no
    // error dialog appears.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            if (MusicLibrary.import(uris)) {
                PlayerEngine.refreshMusicTrack()
            } else {
                // Resources are captured from LocalResources because this callback runs outside
                // composition, where stringResource cannot be called.
                importError.value = resources.getString(R.string.importMusicFailed)
            }
        }
    }

    // Re-read the catalog whenever this screen opens. Release any preview when leaving.
    LaunchedEffect(Unit) { MusicLibrary.reload() }
    DisposableEffect(Unit) {
        onDispose { stopPreview(players, previewId) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        SoulTopBar(onBack = { AppRouter.pop() }, backIcon = SoulIcons.back, title = stringResource(R.string.manageMusic))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.music_intro), color = Soul.muted, style = Soul.body(14.sp), modifier = Modifier.padding(top = 6.dp))

            // The list is read straight from MusicLibrary on each recomposition, and isSelected is
            // asked per track.
            MusicLibrary.tracks.forEach { track ->
                TrackRow(
                    track = track,
                    selected = MusicLibrary.isSelected(track),
                    previewing = previewId.value == track.id,
                    onSelect = {
                        MusicLibrary.select(track)
                        PlayerEngine.refreshMusicTrack()
                    },
                    onPreview = { togglePreview(players, previewId, context, track) },
                    onDelete = { trackToDelete.value = track }
                )
            }

            // The icon reflects hasAccess at composition time, but the click calls checkAccess
            // again before deciding between the picker and the paywall.
            SoulOutlineButton(
                text = stringResource(R.string.addMusic),
                icon = if (AccessManager.hasAccess) SoulIcons.add else SoulIcons.crown,
                onClick = {
                    if (AccessManager.checkAccess()) {
                        // The MIME filter limits the picker to audio files; multiple files can be
                        // chosen at once.
                        picker.launch(arrayOf("audio/*"))
                    } else {
                        AppRouter.showPaywall()
                    }
                },
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }

    // The dialog exists only while a track is pending deletion. Confirming stops the preview first
    // if it belongs to that track, so nothing keeps playing a track that has just been removed.
    trackToDelete.value?.let { track ->
        AlertDialog(
            onDismissRequest = { trackToDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    if (previewId.value == track.id) stopPreview(players, previewId)
                    MusicLibrary.delete(track)
                    PlayerEngine.refreshMusicTrack()
                    trackToDelete.value = null
                }, content = ComposableSingletonsMusicScreen.deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { trackToDelete.value = null }, content = ComposableSingletonsMusicScreen.cancelButtonText) },
            title = ComposableSingletonsMusicScreen.deleteTrackTitle,
            text = { Text(track.title, style = Soul.body(14.sp)) },
            containerColor = Soul.cardStrong
        )
    }

    // Stays on screen until dismissed, which clears the message.
    importError.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { importError.value = null },
            confirmButton = { TextButton(onClick = { importError.value = null }, content = ComposableSingletonsMusicScreen.okButtonText) },
            title = ComposableSingletonsMusicScreen.appNameTitle,
            text = { Text(msg, style = Soul.body(14.sp)) },
            containerColor = Soul.cardStrong
        )
    }
}

/** Stops and releases any active preview player. */
private fun stopPreview(players: Array<MediaPlayer?>, previewId: MutableState<String?>) {
    // stop() can throw IllegalStateException when the player is in a state that cannot be stopped;
    // the exception is swallowed so release() still runs.
    players[0]?.let {
        try {
            it.stop()
        } catch (e: Exception) {
        }
        it.release()
    }
    // Both values are cleared together so the slot and the row icons stay in step.
    players[0] = null
    previewId.value = null
}

/**
 * Tapping track A starts A; tapping A again stops it; tapping B while A plays stops A and starts
 * B.
 */
private fun togglePreview(players: Array<MediaPlayer?>, previewId: MutableState<String?>, context: Context, track: MusicTrack) {
    if (previewId.value == track.id) {          // tap again to stop
        stopPreview(players, previewId)
        return
    }
    stopPreview(players, previewId)
    val mp = MediaPlayer()
    try {
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // The default track is a bundled asset, read through an AssetFileDescriptor with its
        // offset and length. The use block closes the descriptor once setDataSource returns.
        if (track.isDefault) {
            context.assets.openFd("music/bgmusic.mp3").use { afd ->
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
        } else {
            mp.setDataSource(context, track.uri)
        }
    } catch (e: Exception) {
        // Nothing is stored in players yet, so the new player is released here, the shared state
        // is reset and the tap does nothing.
        mp.release()
        stopPreview(players, previewId)        // missing file or unsupported source — ignore the tap
        return
    }
    try {
        // Set before starting so that when playback ends the slot and previewId clear and the
        // row's icon switches back to play.
        mp.setOnCompletionListener { stopPreview(players, previewId) }
        // prepare() is the synchronous variant and runs on the calling thread.
        mp.prepare()
        mp.start()
        // The player is stored only after start succeeds, so a failed prepare or start never
        // leaves a half-set-up player in the slot.
        players[0] = mp
        previewId.value = track.id
    } catch (e: Exception) {
        // The new player is not in the slot yet, so it is released directly and stopPreview then
        // resets previewId.
        mp.release()
        stopPreview(players, previewId)
    }
}

/**
 * Draws one track card. The left area selects the track, the round button toggles its preview, and
 * only non-default tracks get an overflow menu with Delete, so the default track cannot be removed
 * from here.
 */
@Composable
private fun TrackRow(
    track: MusicTrack,
    selected: Boolean,
    previewing: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
    onDelete: () -> Unit,
) {
    val menuOpen = remember { mutableStateOf(false) }
    // For an imported track, the text after the last '/' in the URI's last path segment is shown.
    // For example, a segment of "primary:Music/song.mp3" gives "song.mp3", and a null segment
    // gives an empty subtitle.
    val subtitle = if (track.isDefault) stringResource(R.string.defaultMusicTrackDetail)
    else track.uri.lastPathSegment?.substringAfterLast('/') ?: ""

    Row(
        modifier = Modifier.fillMaxWidth().soulCard(12.dp, 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this area take the remaining width, so the preview and menu buttons
        // keep their own size.
        Row(modifier = Modifier.weight(1f).clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
            SoulIconBadge(icon = if (track.isDefault) SoulIcons.leaf else SoulIcons.music, size = 42.dp, selected = selected)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(track.title, color = Soul.ink, style = Soul.title(15.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = Soul.muted, style = Soul.body(12.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector = if (selected) SoulIcons.checkCircle else SoulIcons.circle,
                contentDescription = null,
                tint = if (selected) Soul.plum else Soul.faint,
                modifier = Modifier.size(22.dp)
            )
        }
        // Shows a stop icon while this track is the one previewing.
        IconButton(onClick = onPreview) {
            Icon(
                imageVector = if (previewing) SoulIcons.stopCircle else SoulIcons.playCircleOutline,
                contentDescription = null,
                tint = Soul.plum,
                modifier = Modifier.size(28.dp)
            )
        }
        if (!track.isDefault) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen.value = true }, content = ComposableSingletonsMusicScreen.moreIcon)
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The menu closes before onDelete runs; onDelete only records the track so the
                    // confirmation dialog appears.
                    DropdownMenuItem(
                        text = ComposableSingletonsMusicScreen.deleteText,
                        leadingIcon = ComposableSingletonsMusicScreen.deleteIcon,
                        onClick = {
                            menuOpen.value = false
                            onDelete()
                        }
                    )
                }
            }
        }
    }
}
