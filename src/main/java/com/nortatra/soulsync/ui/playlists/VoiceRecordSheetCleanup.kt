package com.nortatra.soulsync.ui.playlists

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/** Stops and releases the recorder and preview player, then deletes the draft file, when the sheet leaves composition. */
class VoiceRecordSheetCleanup(
    private val draft: File,
    private val recorderState: MutableState<MediaRecorder?>,
    private val previewState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        val recorder = recorderState.value
        if (recorder != null) {
            // stop() throws if recording never started or was already stopped; release() must
            // still run.
            runCatching { recorder.stop() }
            recorder.release()
        }
        val player = previewState.value
        if (player != null) {
            // Same guard for the player: a failing stop() must not skip release().
            runCatching { player.stop() }
            player.release()
        }
        // Deleted only after both handles are released, so nothing still holds the draft.
        draft.delete()
    }
}
