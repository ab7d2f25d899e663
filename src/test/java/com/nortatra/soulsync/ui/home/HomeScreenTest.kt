/*
 * Checks HomeScreen's now-playing card against the real PlayerEngine and a PlaybackService built
 * by Robolectric and bound through the shadow application. Playback changes land on the main
 * looper, so until idles it and polls. The test starts playback before composing, toggles it
 * through the card's button, and then saves listening progress and expects the card's ring text to
 * change. release stops the engine and destroys the service, so the next test starts without a
 * session.
 */
package com.nortatra.soulsync.ui.home

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlaybackService
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.ListeningProgressStore
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The service controller is made with the test instance; start creates it and release destroys
     * it.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java)

    // SoulSyncApp has started the stores; the session service is bound as the system would bind it.
    private fun start() {
        // Binding with MediaSessionService's interface action returns the binder a session client
        // gets, and registering it makes the app's bindService reach this instance.
        val binder = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    @After
    fun release() {
        // The engine is stopped before its service is destroyed.
        PlayerEngine.stop()
        service.destroy()
    }

    private fun until(done: () -> Boolean) {
        // Up to 500 rounds of idle, check and a 10 ms sleep, so roughly five seconds of sleeping
        // before it gives up.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    @Test
    fun continueCardTogglesPlaybackAndItsRingShowsTheListeningProgress() {
        start()
        val p = PlaylistStore.playlist(PlaylistStore.create("Heart", null, listOf(801, 802), Playlist.Source.CUSTOM))!!
        PlayerEngine.start(p, openPlayer = false)
        until { PlayerEngine.isPlaying }
        compose.setContent { HomeScreen() }
        val card = hasText(app.getString(R.string.home_now_playing))
        // Before any progress is saved, the card shows 0.
        compose.onNode(card and hasText("0")).assertExists()

        // The toggle is the clickable child of the node holding the now-playing text.
        val button = compose.onNode(hasClickAction() and hasParent(card))
        // The card is scrolled into view first so the click lands on it.
        button.performScrollTo().performClick()
        // The three clicks pause, resume and pause again, each waiting for the engine to reach
        // that state.
        until { !PlayerEngine.isPlaying }
        button.performClick()
        until { PlayerEngine.isPlaying }
        button.performClick()
        until { !PlayerEngine.isPlaying }
        // Lets the last recomposition finish before progress is written.
        compose.waitForIdle()

        // Home stays shown while today's goal is reached: the ring follows the saved progress.
        ListeningProgressStore.add(ListeningProgressStore.DAILY_GOAL_SECONDS, p.id)
        // Adding a full daily goal for this playlist and saving it turns the card's text from 0 to
        // 1.
        ListeningProgressStore.save()
        compose.onNode(card and hasText("1")).assertExists()
        // Pausing and saving progress leave this playlist as the current one.
        assertTrue(PlayerEngine.isCurrent(p.id))
    }
}
