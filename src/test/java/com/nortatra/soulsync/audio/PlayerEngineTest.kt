/*
 * Exercises PlayerEngine, a singleton that runs a voice player and a separate music player behind
 * a media session hosted by PlaybackService. startEngine binds the service as the system would and
 * saves a playlist of item ids. Tests then start the engine and poll with until, because the
 * players work on their own threads while Robolectric's main looper only moves when idled. Private
 * members are reached by reflection: the music player, the controller future and the voice
 * player's focus listener. release stops the engine and destroys the service after each test.
 */
package com.nortatra.soulsync.audio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The engine's package is instrumented so that its System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = ["com.nortatra.soulsync.audio"])
class PlayerEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val service = Robolectric.buildService(PlaybackService::class.java)

    @After
    fun release() {
        // Without stop, the singleton's playback and timers would carry into the next test.
        PlayerEngine.stop()
        service.destroy()
    }

    /** Lets the players' threads and the main looper run until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Up to 500 rounds of 10 ms, about five seconds of real time. The main looper is idled
        // each round so posted callbacks run, and the test throws if done never holds.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Reads the singleton's private field by name, so renaming that field breaks these tests.
     */
    private fun playerField(name: String) =
        PlayerEngine::class.java.getDeclaredField(name).apply { isAccessible = true }.get(PlayerEngine)

    private fun startEngine(vararg itemIds: Int): Playlist {
        // The session service as the system would bind it.
        val binder = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(context as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(context, PlaybackService::class.java), binder)
        val id = PlaylistStore.create("Heart", null, itemIds.toList(), Playlist.Source.CUSTOM)
        return PlaylistStore.playlist(id)!!
    }

    @Test
    fun playlistPlaysMovesThroughItsItemsAndCountsListening() {
        val playlist = startEngine(801, 802, 803)
        PlayerEngine.start(playlist)
        val voice = PlayerEngine.voicePlayer(context)
        val music = playerField("music") as ExoPlayer
        // Waits for both the voice playing and the music set to play, since the two players start
        // independently.
        until { voice.isPlaying && music.playWhenReady }
        assertTrue(PlayerEngine.isPlaying && PlayerEngine.showFullPlayer)
        assertEquals(PlayerEngine.VoiceSource.GUIDED, PlayerEngine.voiceSource)

        @Suppress("UNCHECKED_CAST")
        val controller = playerField("controllerFuture") as ListenableFuture<MediaController>
        until { controller.isDone }
        val open = shadowOf(controller.get().sessionActivity).savedIntent
        // The session's activity intent must target MainActivity with the open_player extra set to
        // true.
        assertEquals(true to "com.nortatra.soulsync.MainActivity",
            open.getBooleanExtra("open_player", false) to open.component!!.className)

        PlayerEngine.next()
        until { PlayerEngine.currentIndex == 1 }
        assertEquals(802, PlayerEngine.currentItem!!.id)
        PlayerEngine.previous()
        until { PlayerEngine.currentIndex == 0 }

        // A balance of 0.25 gives the music 0.25 and the voice 1 - 0.25 = 0.75, and the value is
        // saved to Prefs.mixBalance.
        PlayerEngine.setBalance(0.25f)
        assertEquals(listOf(0.75f, 0.25f, 0.25f), listOf(voice.volume, music.volume, Prefs.mixBalance))

        // Three seconds of looper time while playing count as three elapsed seconds, both in the
        // session and in today's listening for this playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3L, PlayerEngine.sessionElapsed)
        assertEquals(3.0, ListeningProgressStore.todaySeconds(playlist.id), 0.0)

        // A call takes the focus for a while: nothing shows playing or counts until it ends.
        val focusManager = voice.javaClass.getDeclaredField("audioFocusManager").apply { isAccessible = true }.get(voice)
        // getFocusListener is reached by reflection so focus changes can be delivered as the
        // system would deliver them.
        val focus = focusManager.javaClass.getDeclaredMethod("getFocusListener")
            .apply { isAccessible = true }.invoke(focusManager) as AudioManager.OnAudioFocusChangeListener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        until { !PlayerEngine.isPlaying && !music.playWhenReady }
        // Three more seconds pass while focus is lost, yet elapsed stays at 3, so counting follows
        // playback and not the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3L, PlayerEngine.sessionElapsed)
        // Regaining focus resumes both players without any call to the engine.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        until { PlayerEngine.isPlaying && music.playWhenReady }

        PlayerEngine.pause()
        until { !PlayerEngine.isPlaying && !music.playWhenReady }
        PlayerEngine.togglePlayPause()
        until { PlayerEngine.isPlaying && music.playWhenReady }

        // A one-minute timer: 61 seconds of looper time pass its end. After that, playback is
        // stopped, the end time is reset to 0 and the session is still held.
        PlayerEngine.setSleepTimer(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(PlayerEngine.isPlaying)
        assertEquals(0L, PlayerEngine.sleepTimerEnd)
        assertTrue(PlayerEngine.hasSession)
    }

    @Test
    fun voiceFallsBackToTheGuidedClipsWithoutARecording() {
        // Asking for RECORDED without a recording file falls back to GUIDED.
        val playlist = startEngine(801)
        PlayerEngine.start(playlist, PlayerEngine.VoiceSource.RECORDED)
        assertEquals(PlayerEngine.VoiceSource.GUIDED, PlayerEngine.voiceSource)

        // Any file at the recording path makes start pick RECORDED, even when its content is not
        // audio.
        PlaylistStore.recordingFile(playlist.id).writeText("m4a")
        PlayerEngine.start(playlist)
        assertEquals(PlayerEngine.VoiceSource.RECORDED, PlayerEngine.voiceSource)
        // That recording can't be played and nothing else can be tried: the voice stops playing.
        until { PlayerEngine.notice != null }
        assertFalse(PlayerEngine.isPlaying)
        PlaylistStore.recordingFile(playlist.id).delete()
        // Once the recording is removed, updating the playlist brings the voice source back to
        // GUIDED.
        PlaylistStore.update(playlist.id, playlist.name, null, listOf(801, 802))
        assertEquals(PlayerEngine.VoiceSource.GUIDED, PlayerEngine.voiceSource)

        // Another language plays the clips of its own folder.
        Prefs.lang = 5
        PlayerEngine.start(playlist)
        val voice = PlayerEngine.voicePlayer(context)
        until { voice.isPlaying }
        assertEquals("asset:///th/th801.mp3", voice.getMediaItemAt(0).localConfiguration!!.uri.toString())
    }
}
