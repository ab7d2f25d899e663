package com.nortatra.soulsync.ui.playlists

import androidx.compose.runtime.DisposableEffectResult
import com.nortatra.soulsync.AppRouter

/** Clears the router's recording flag once the recorder sheet leaves composition. */
class VoiceRecordSheetRecordingDisposable : DisposableEffectResult {
    override fun dispose() {
        // Reset on every dispose, so the flag never outlives the sheet.
        AppRouter.recording = false
    }
}
