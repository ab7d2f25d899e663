/*
 * Records the user's voice reading a given text and saves it as the playlist's recording.
 * MediaRecorder writes each take to a draft file beside the playlist's recording file. Only a take
 * that stops cleanly and is not empty is renamed over that file, after which PlaylistStore and
 * PlayerEngine are notified. The recorder and preview player live in Compose state holders that
 * the effects, the click handlers and the disposables all share, and the UI branches on whether a
 * recorder is currently set. A saved take can be previewed with MediaPlayer or deleted after a
 * confirmation dialog, while RecordingWave animates during capture.
 */
package com.nortatra.soulsync.ui.playlists

import android.Manifest
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul
import kotlinx.coroutines.delay
import java.io.File

/** Records the user's own voice via MediaRecorder (M4A/AAC). */
@Composable
fun VoiceRecordSheet(playlistId: Int, affirmationText: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered once per composition entry, so the path stays fixed while the sheet is shown.
    val final = remember { PlaylistStore.recordingFile(playlistId) }
    // The draft sits in the same directory as the final file, so the existing recording is
    // untouched while a new take is written and a plain rename can replace it afterwards.
    val draft = remember {
        File(
            final
                .parentFile, "voice_${playlistId}_draft.m4a",
        )
    }

    // Read from the store only on first composition; after that it is updated locally by
    // finishRecording and the delete dialog.
    var hasRec by remember { mutableStateOf(PlaylistStore.hasRecording(playlistId)) }
    // The recorder is kept as a State holder plus a delegated var, so the holder itself can be
    // handed to the cleanup disposable below.
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    var recorder by recorderState
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var player by playerState
    // Whole seconds of the current take, reset to zero when a recording starts.
    var elapsed by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Let the app know while a recording is in progress.
    LaunchedEffect(recorder != null) {
        AppRouter.recording = recorder != null
    }
    DisposableEffect(Unit) { VoiceRecordSheetRecordingDisposable() }

    // Strings are resolved here during composition because stringResource cannot be called from
    // the non-composable handlers that show them.
    val micDenied = stringResource(R.string.microphoneDenied)
    val recordingFailed = stringResource(R.string.recordingFailed)
    val savedMsg = stringResource(R.string.recordingSaved)
    val deletedMsg = stringResource(R.string.recordingDeleted)

    // Stops and releases any preview player and clears it, which flips the preview button back to
    // its play state.
    fun stopPreview() {
        player?.let {
            // stop can throw in some player states; runCatching keeps release running regardless.
            runCatching { it.stop() }
            it.release()
        }
        player = null
    }

    // Stops any preview and pauses app playback before opening the microphone, then removes a
    // stale draft so the new take starts from an empty file.
    fun beginRecording() {
        stopPreview()
        PlayerEngine.pause()
        draft.delete()
        val rec = MediaRecorder(context)
        // MediaRecorder requires this call order: source, then output format, then encoder and its
        // settings, then output file, then prepare and start.
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 44.1 kHz mono AAC at 128 kbps.
            rec.setAudioSamplingRate(44_100)
            rec.setAudioEncodingBitRate(128_000)
            rec.setAudioChannels(1)
            rec.setOutputFile(draft.absolutePath)
            rec.prepare()
            rec.start()
            // Assigned only after start succeeds, so any failure above leaves the sheet in its
            // idle state.
            recorder = rec
            elapsed = 0
            message = null
        } catch (_: Exception) {
            // The half-configured recorder is never stored, so it is released here.
            rec.release()
            message = recordingFailed
        }
    }

    fun finishRecording() {
        // Returns early when nothing is recording, so a second call does nothing.
        val rec = recorder ?: return
        // Cleared before stop, so the UI leaves the recording state even if stop throws.
        recorder = null
        val ok = try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop comes right after start; that counts as a failed take.
            rec.stop()
            true
        } catch (_: Exception) {
            false
        } finally {
            // Runs on both outcomes, so the recorder is released exactly once.
            rec.release()
        }
        // A take is kept only if stop succeeded and the draft has data; otherwise the draft is
        // discarded and the old recording stays.
        if (ok && draft.exists() && draft.length() > 0L) {
            // The target is removed first so renameTo has a free destination.
            final.delete()
            if (draft.renameTo(final)) {
                hasRec = true
                message = savedMsg
                // Notifies the store and the player engine that this playlist's recording changed.
                PlaylistStore.touch()
                PlayerEngine.playlistDidChange(playlistId)
            } else message = recordingFailed
        } else {
            draft.delete()
            message = recordingFailed
        }
    }

    // Grant starts recording at once; a denial only shows the microphone message.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) beginRecording() else message = micDenied
    }

    // Tick the elapsed clock while recording.
    LaunchedEffect(recorder != null) {
        // The effect is cancelled when the key flips back to false, and the loop condition also
        // ends it. For example, after 75 ticks elapsed is 75, which the timer shows as "1:15".
        while (recorder != null) {
            delay(1000)
            elapsed += 1
        }
    }
    // The state holders themselves are passed, so the disposable sees later recorder and player
    // assignments rather than the values at first composition.
    DisposableEffect(Unit) { VoiceRecordSheetCleanup(draft, recorderState, playerState) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // Done is disabled while recording, so the sheet cannot be closed from here in the middle
        // of a take.
        SheetHeader(
            title = stringResource(R.string.voiceRecording),
            action = stringResource(R.string.done),
            actionEnabled = recorder == null,
            onAction = onClose,
        )
        Column(
            Modifier
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Column(
                Modifier.fillMaxWidth().soulCard(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(SoulIcons.quote, null, tint = Soul.gold)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.record_read_this), color = Soul.ink, style = Soul.title(15.sp))
                }
                // The text is capped at 240 dp with its own scroll, so a long affirmation does not
                // push the record button off the card.
                Box(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        affirmationText,
                        color = Soul.inkSoft,
                        style = Soul.body(17.sp).copy(lineHeight = 26.sp),
                    )
                }
            }

            Column(
                Modifier.fillMaxWidth().soulCard(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RecordingWave(active = recorder != null)
                Text(
                    when {
                        // Minutes and zero-padded seconds; 125 seconds gives "2:05".
                        recorder != null -> "%d:%02d".format(elapsed / 60, elapsed % 60)
                        hasRec -> stringResource(R.string.recordingSaved)
                        else -> stringResource(R.string.recordingReady)
                    },
                    color = Soul.ink,
                    style = Soul.title(if (recorder != null) 26.sp else 16.sp),
                )
                // Record button.
                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .shadow(10.dp, CircleShape, ambientColor = Soul.rose, spotColor = Soul.rose)
                        .clip(CircleShape)
                        .background(if (recorder != null) SolidColor(Color.White) else Soul.primaryGradient)
                        .border(
                            if (recorder != null) 3.dp else 0.dp,
                            Soul.rose.copy(alpha = 0.4f),
                            CircleShape,
                        )
                        .clickable {
                            // One button drives the whole flow: stop if recording, start if
                            // permission is already held, otherwise ask for it and start from the
                            // launcher callback.
                            if (recorder != null) finishRecording()
                            else if (context.hasMicPermission()) beginRecording()
                            else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (recorder != null) Box(
                        Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(Soul.rose),
                    )
                    else Icon(SoulIcons.mic, null, Modifier.size(34.dp), tint = Color.White)
                }
                Text(
                    when {
                        recorder != null -> stringResource(R.string.record_tap_stop)
                        hasRec -> stringResource(R.string.record_tap_again)
                        else -> stringResource(R.string.record_tap_start)
                    },
                    color = Soul.muted,
                    style = Soul.body(13.sp),
                )

                message?.let {
                    Text(it, color = Soul.plum, textAlign = TextAlign.Center, style = Soul.body(13.sp))
                }
            }

            // Preview and delete appear only for a saved recording and are hidden during a take.
            if (hasRec && recorder == null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SoulOutlineButton(
                        text = if (player != null) stringResource(R.string.stopPreview)
                        else stringResource(R.string.previewRecording),
                        icon = if (player != null) SoulIcons.stop else SoulIcons.play,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (player != null) stopPreview()
                            else MediaPlayer().let { mp -> try {
                                mp.setDataSource(final.absolutePath)
                                mp.setOnCompletionListener { stopPreview() }
                                mp.prepare()
                                mp.start()
                                player = mp
                            } catch (_: Exception) {
                                // The new player is not stored yet, so it is released here.
                                mp.release()
                                stopPreview()
                            } }
                        },
                    )
                    SoulOutlineButton(
                        text = stringResource(R.string.deleteRecording),
                        icon = SoulIcons.delete,
                        tint = Soul.softAlert,
                        modifier = Modifier.weight(1f),
                        onClick = { confirmDelete = true },
                    )
                }
            }

            Text(
                stringResource(R.string.record_tip),
                Modifier.fillMaxWidth(),
                color = Soul.muted,
                textAlign = TextAlign.Center,
                style = Soul.body(12.sp),
            )
        }
    }

    // Confirming stops any preview before deleting the file, then clears hasRec and sends the same
    // notifications as a save.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    stopPreview()
                    final.delete()
                    hasRec = false
                    message = deletedMsg
                    PlaylistStore.touch()
                    PlayerEngine.playlistDidChange(playlistId)
                }, content = VoiceRecordSheetSingletons.deleteButtonText)
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }, content = VoiceRecordSheetSingletons.cancelButtonText)
            },
            title = VoiceRecordSheetSingletons.deleteTitle,
            containerColor = Soul.cardStrong,
        )
    }
}

/** Seven animated bars while recording. */
@Composable
private fun RecordingWave(active: Boolean) {
    // phase runs from 0 to 1 over 450 ms and then back again.
    val transition = rememberInfiniteTransition(label = "rec")
    val phase by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "t",
    )
    // heightsA holds each bar's tallest height in dp and heightsB its shortest.
    val heightsA = listOf(18f, 34f, 48f, 30f, 42f, 24f, 38f)
    val heightsB = listOf(10f, 18f, 26f, 14f, 24f, 12f, 20f)
    Row(
        Modifier.height(58.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Even bars follow phase and odd bars follow 1 − phase, so neighbours move in opposite
        // directions. At phase 0, bar 0 is 10 dp and bar 1 is 18 + 16 = 34 dp. When inactive,
        // every bar is a flat 14 dp in a single grey.
        heightsA.indices.forEach { i ->
            val h = if (active) heightsB[i] + (heightsA[i] - heightsB[i]) * if (i % 2 == 0) phase else (1f - phase)
            else 14f
            Box(
                Modifier
                    .width(8.dp)
                    .height(h.dp)
                    .clip(CircleShape)
                    .background(if (active) Soul.primaryGradient else Brush.linearGradient(
                        listOf(Color(0xFFD9C8D0), Color(0xFFD9C8D0)),
                    )),
            )
        }
    }
}

/**
 * Compares the runtime RECORD_AUDIO check with PERMISSION_GRANTED, so any other result sends the
 * click to the permission request.
 */
private fun Context.hasMicPermission(): Boolean =
    ContextCompat.checkSelfPermission(
        this, Manifest.permission.RECORD_AUDIO,
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
