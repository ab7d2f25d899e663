/*
 * Checks the player UI, including MiniPlayerBar, NowPlayingScreen and MusicScreen, against the
 * real PlayerEngine on a phone-sized screen. startPlaying binds a Robolectric-built
 * PlaybackService, imports a "Rain" track from a registered content URI, writes a recording for a
 * three-item playlist and starts guided playback. Each test then acts through clicks, touches and
 * semantics actions and checks the engine's fields, using until wherever playback changes arrive
 * through the main looper. release stops the engine, destroys the service and clears the paywall
 * hook, since PlayerEngine and AppRouter outlive each test.
 */
package com.nortatra.soulsync.ui.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.PurchaseAccess
import com.nortatra.soulsync.R
import com.nortatra.soulsync.audio.PlaybackService
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.audio.PlayerEngine.VoiceSource
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.ui.MiniPlayerBar
import com.nortatra.soulsync.ui.settings.MusicScreen
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Purchases
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp") // a phone-sized screen fits the whole player
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    private val service = Robolectric.buildService(PlaybackService::class.java)
    private fun s(id: Int) = app.getString(id)

    @After
    fun release() {
        PlayerEngine.stop()
        service.destroy()
        AppRouter.paywallLauncher = null
    }

    private fun until(done: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Reads PlayerEngine's private music player by reflection and returns the URI of its current
     * item; this throws if nothing is loaded.
     */
    private fun musicUri() = (PlayerEngine::class.java.getDeclaredField("music").apply { isAccessible = true }
        .get(PlayerEngine) as ExoPlayer).currentMediaItem!!.localConfiguration!!.uri

    /** The bound session service, an imported "Rain" track and a playing playlist. */
    private fun startPlaying(): Playlist {
        val binder = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        // The URI is only a key: the shadow content resolver returns the bundled music asset for
        // it, so the import reads real bytes.
        val rain = Uri.parse("content://picker.test/Rain.mp3")
        shadowOf(app.contentResolver).registerInputStream(rain, app.assets.open("music/bgmusic.mp3"))
        MusicLibrary.import(listOf(rain))
        val pl = PlaylistStore.playlist(PlaylistStore.create("Heart", null, listOf(801, 802, 803), Playlist.Source.CUSTOM))!!
        // Copying a guided asset into the playlist's recording file gives the playlist a
        // recording, so the voice can later switch to RECORDED.
        app.assets.open("en/en801.mp3").use { it.copyTo(PlaylistStore.recordingFile(pl.id).outputStream()) }
        PlayerEngine.start(pl, VoiceSource.GUIDED, openPlayer = false)
        until { PlayerEngine.isPlaying }
        return pl
    }

    @Test
    fun miniBarOpensTheFullPlayerWhoseControlsDriveTheEngineAndBackClosesIt() {
        startPlaying()
        // Counts clicks on a full-screen box drawn beneath the players; the full player must take
        // every tap, so this count stays 0.
        var under = 0
        rule.setContent {
            Box {
                Box(Modifier.fillMaxSize().clickable { under++ })
                MiniPlayerBar()
                if (PlayerEngine.showFullPlayer) NowPlayingScreen(onClose = { PlayerEngine.showFullPlayer = false })
            }
        }
        // Tapping the mini bar's current affirmation opens the full player.
        rule.onNodeWithText(PlayerEngine.currentItem!!.affirmation).performClick()
        assertTrue(PlayerEngine.showFullPlayer)
        // A tap at the centre of the screen lands on the full player, not on the box beneath it.
        rule.onRoot().performTouchInput { click(center) }
        assertEquals(0, under)

        // Play/pause is the round button between previous and next.
        val prev = rule.onNodeWithContentDescription(s(R.string.previous)).fetchSemanticsNode().boundsInRoot.center
        val next = rule.onNodeWithContentDescription(s(R.string.next_track)).fetchSemanticsNode().boundsInRoot.center
        // The midpoint of the two buttons' centres: with previous at x = 100 and next at x = 300
        // on the same row, the tap is at x = 200.
        rule.onRoot().performTouchInput { click((prev + next) / 2f) }
        until { !PlayerEngine.isPlaying }
        rule.onNodeWithContentDescription(s(R.string.next_track)).performClick()
        until { PlayerEngine.currentIndex == 1 }
        rule.onNodeWithContentDescription(s(R.string.previous)).performClick()
        until { PlayerEngine.currentIndex == 0 }
        // The balance slider is the only node with SetProgress, and setting 0.25 gives a balance
        // of 0.25.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        assertEquals(0.25f, PlayerEngine.balance, 0.001f)

        // The first click opens the voice choice; the second picks the recorded voice.
        rule.onNodeWithText(s(R.string.voice_guided)).performClick()
        rule.onNodeWithText(s(R.string.voice_my)).performClick()
        assertEquals(VoiceSource.RECORDED, PlayerEngine.voiceSource)
        // Each queue row ends with its play button; row 3 jumps to the third item.
        rule.onNodeWithText(s(R.string.player_queue)).performClick()
        // Picking a queue row also sets the voice back to GUIDED, as the assertion below expects.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("3")))[2].performClick()
        assertEquals(2 to VoiceSource.GUIDED, PlayerEngine.currentIndex to PlayerEngine.voiceSource)
        rule.onNodeWithText(s(R.string.done)).performClick()

        // The current track's name opens the music picker, and choosing the default loads the
        // bundled asset into the music player.
        rule.onNodeWithText("Rain").performClick()
        rule.onNodeWithText(s(R.string.defaultMusicTrack)).performClick()
        assertEquals("asset:///music/bgmusic.mp3", musicUri().toString())

        // The more button sits at the right end of the "NOW PLAYING" row.
        val nowPlaying = s(R.string.home_now_playing).uppercase()
        // The more button has no label, so it is tapped by position: 44 dp in from the right edge,
        // at the height of the NOW PLAYING text.
        val openMore = {
            val y = rule.onNodeWithText(nowPlaying, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
            val x = with(rule.density) { 44.dp.toPx() }
            rule.onRoot().performTouchInput { click(Offset(width - x, y)) }
        }
        openMore()
        // A 15-minute sleep timer sets a positive end time, and "sleep off" below sets it back to
        // 0.
        rule.onNodeWithText(s(R.string.minutes_fmt).format(15)).performClick()
        assertTrue(PlayerEngine.sleepTimerEnd > 0)
        openMore()
        rule.onNodeWithText(s(R.string.sleep_off)).performClick()
        assertEquals(0L, PlayerEngine.sleepTimerEnd)

        // The back press runs on the UI thread once composition is idle; it closes the full player
        // but keeps the session.
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertFalse(PlayerEngine.showFullPlayer)
        assertTrue(PlayerEngine.hasSession)
        // The queue jump made item 3 current, so the mini bar now shows items[2] and tapping it
        // reopens the full player.
        rule.onNodeWithText(PlayerEngine.items[2].affirmation).performClick()
        openMore()
        rule.onNodeWithText(s(R.string.player_end_session)).performClick()
        // Ending the session clears both the session and the full-player flag.
        assertFalse(PlayerEngine.hasSession || PlayerEngine.showFullPlayer)
    }

    @Test
    fun musicScreenSwapsTheTrackGatesImportAndAsksBeforeDelete() {
        startPlaying()
        var paywalls = 0
        // Counts paywall launches in place of opening a real paywall.
        AppRouter.paywallLauncher = { paywalls++ }
        rule.setContent { MusicScreen() }
        // After startPlaying, the imported track is the selected one.
        assertEquals("Rain", MusicLibrary.selectedTrack.title)
        rule.onNodeWithText(s(R.string.defaultMusicTrack)).performClick()
        assertEquals("asset:///music/bgmusic.mp3", musicUri().toString())

        rule.onNodeWithText(s(R.string.addMusic)).performClick()
        // Without an entitlement, Add music opens the paywall and starts no document picker.
        assertEquals(1, paywalls)
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        // An entitlement that expires in one hour (3,600,000 ms) grants access, so the next tap
        // opens the system document picker.
        Purchases.sharedInstance.customerInfo = CustomerInfo(EntitlementInfos(mapOf(
            PurchaseAccess.ENTITLEMENT_ID to EntitlementInfo(Date(System.currentTimeMillis() + 3_600_000), false))), null)
        rule.onNodeWithText(s(R.string.addMusic)).performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)

        // Only the imported track has a menu button, the last one before "Add music".
        val buttons = rule.onAllNodes(hasClickAction())
        // With n clickable nodes, index n − 2 is the one just before the last, "Add music".
        buttons[buttons.fetchSemanticsNodes().size - 2].performClick()
        rule.onNodeWithText(s(R.string.del)).performClick()
        // The first Delete only opens the confirmation; both tracks remain until the dialog's
        // Delete is clicked.
        rule.onNodeWithText(s(R.string.deleteMusicTrackTitle)).assertExists()
        assertEquals(2, MusicLibrary.tracks.size)
        rule.onNodeWithText(s(R.string.del)).performClick()
        // Only the default track is left.
        assertEquals(listOf(MusicLibrary.DEFAULT_ID), MusicLibrary.tracks.map { it.id })

        // The preview player can't open the track here, so the player it made is released.
        val made = mutableListOf<ShadowMediaPlayer>()
        // Records every MediaPlayer the shadow creates from here on.
        ShadowMediaPlayer.setCreateListener { _, shadow -> made += shadow }
        // The clickable sibling of the default track's title is its preview button.
        rule.onNode(hasClickAction() and hasAnySibling(hasText(s(R.string.defaultMusicTrack)))).performClick()
        // Exactly one player was made, and it ended released.
        assertEquals(listOf(ShadowMediaPlayer.State.END), made.map { it.state })
    }
}
