/*
 * Drives RootScreen and PlaylistDetailScreen on the Playlists tab: building a playlist with and
 * without access, searching and filtering, deleting with a confirmation, and saving a recorded
 * take. AppRouter is a shared object, so start resets its paywall hook, the Playlists stack, the
 * tab, the sheet and the scan request before each test, and stop ends any playback afterwards.
 * Access comes from writing a CustomerInfo with a live entitlement into Purchases and checking it
 * through AccessManager. Unlabelled icon buttons are reached by their position among a labelled
 * node's siblings.
 */
package com.nortatra.soulsync.ui.playlists

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.PurchaseAccess
import com.nortatra.soulsync.Tab
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.ui.RootScreen
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Purchases
import java.io.File
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaylistsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so this count starts at 0 every time.
     */
    private var paywallCalls = 0

    @Before
    fun start() {
        AppRouter.paywallLauncher = { paywallCalls++ }
        // Empties the Playlists back stack so each test opens on the list.
        AppRouter.stack(Tab.PLAYLISTS).clear()
        AppRouter.tab = Tab.PLAYLISTS
        AppRouter.sheet = null   // the router outlives each test
        AppRouter.scanRequest = null
    }

    @After
    fun stop() = PlayerEngine.stop()

    private fun paid() {
        // The entitlement expires in 24 hours (86,400,000 ms), and checkAccess confirms access
        // before any UI is composed.
        Purchases.sharedInstance.customerInfo = CustomerInfo(EntitlementInfos(mapOf(PurchaseAccess.ENTITLEMENT_ID to
            EntitlementInfo(Date(System.currentTimeMillis() + 86_400_000L), false))), null)
        assertTrue(AccessManager.checkAccess())
    }

    /** Clicks the node [n] places after the one showing [text] (icon buttons carry no label). */
    private fun clickAfter(text: String, n: Int) {
        val node: SemanticsNode = compose.onNodeWithText(text).fetchSemanticsNode()
        val siblings = node.parent!!.children
        // Siblings [a, "1", b, c] with n = 2 give index 1 + 2 = 3, which is c; an index past the
        // end throws.
        val target = siblings[siblings.indexOfFirst { it.id == node.id } + n].id
        // The target is matched by semantics id, since it has no text of its own.
        compose.onNode(SemanticsMatcher("node $target") { it.id == target }).performClick()
    }

    /** Lets a click through and recomposes while the clock is held. */
    private fun settle() {
        // The first idle runs the click's posted work, the 500 ms advance lets held animations and
        // recomposition run, and the second idle runs what those posted.
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withAccessANewPlaylistIsBuiltFromALibraryReorderedSavedListedAndOpened() {
        paid()
        compose.setContent { RootScreen() }
        // The plus button carries the "My program" description and opens the editor with "My
        // program" as its name.
        compose.onNodeWithContentDescription("My program").performClick()
        compose.onNode(hasSetTextAction() and hasText("My program")).performTextReplacement("Evening")
        compose.onNodeWithText("Add affirmations").performClick()
        // Karma is a premium library: with access its affirmations can be picked.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Karma"))  // the sheet's list
        compose.onNodeWithText("Karma").performClick()
        compose.onNodeWithText("I learn from the past and choose a new way.").performClick()
        compose.onNodeWithText("I forgive, and I am free.").performClick()
        compose.onNodeWithText("Done").performClick()
        // The button's label counts the picks, so "Add 2" adds both.
        compose.onNodeWithText("Add 2").performClick()
        // Before the swap the rows hold 2101 then 2102, so moving the first row down saves 2102,
        // 2101.
        clickAfter("1", 2)   // the first row's "move down"
        compose.onNodeWithText("Save").performClick()

        val p = PlaylistStore.playlists.single()
        assertEquals("Evening" to listOf(2102, 2101), p.name to PlaylistStore.itemIds(p.id))
        assertEquals(0, paywallCalls)
        // Saving opens the new playlist's detail screen.
        compose.onNodeWithText("Affirmations: 2").assertExists()   // the detail screen
        compose.onNodeWithText("I forgive, and I am free.").assertExists()
        // Popping the router goes back to the list, where the new name is shown.
        compose.runOnIdle { AppRouter.pop() }
        compose.onNodeWithText("Evening").assertExists()
    }

    @Test
    fun withoutAccessThePlusOpensThePaywall() {
        compose.setContent { RootScreen() }
        compose.onNodeWithContentDescription("My program").performClick()
        // Without access, the plus opens the paywall once and no editor appears.
        assertEquals(1, paywallCalls)
        compose.onNodeWithText("Save").assertDoesNotExist()
    }

    @Test
    fun searchMatchesPlaylistAndClientNamesAndChipsFilter() {
        val ann = ProfileStore.create("Ann")
        PlaylistStore.create("Morning", ann, listOf(801), Playlist.Source.SCAN)
        PlaylistStore.create("Evening", null, listOf(802), Playlist.Source.CUSTOM)
        compose.setContent { RootScreen() }
        // "ann" matches the client name Ann on Morning, while Evening has no client and drops out.
        compose.onNode(hasSetTextAction()).performTextInput("ann")
        compose.onNodeWithText("Morning").assertExists()
        compose.onNodeWithText("Evening").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.onNodeWithText("No playlists found").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        // The General chip keeps only playlists with no profile, and the Ann chip keeps only
        // Ann's.
        compose.onNodeWithText("General").performClick()
        compose.onNodeWithText("Morning").assertDoesNotExist()
        compose.onNodeWithText("Evening").assertExists()
        // "Ann" appears more than once here, so the first match is taken as the chip.
        compose.onAllNodesWithText("Ann").onFirst().performClick()
        compose.onNodeWithText("Morning").assertExists()
        compose.onNodeWithText("Evening").assertDoesNotExist()
    }

    @Test
    fun deletingAsksFirstFromTheRowMenuAndFromTheDetailScreen() {
        PlaylistStore.create("Morning", null, listOf(801), Playlist.Source.SCAN)
        PlaylistStore.create("Evening", null, listOf(802), Playlist.Source.CUSTOM)
        compose.setContent { RootScreen() }
        compose.onNodeWithText("Morning").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete playlist?").assertExists()
        // Cancelling keeps both playlists.
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(2, PlaylistStore.playlists.size)
        compose.onNodeWithText("Morning").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        // The second "Delete" is the confirmation dialog's button.
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Morning").assertDoesNotExist()

        compose.onNodeWithText("Evening").performClick()
        compose.onAllNodes(hasClickAction())[1].performClick()   // the top bar's menu
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        assertEquals(emptyList<Playlist>(), PlaylistStore.playlists)
        // Deleting from the detail screen goes back to the list, which now shows its empty text.
        compose.onNodeWithText("No sessions yet").assertExists()   // back on the list
    }

    @Test
    fun aRecordedTakeBecomesTheVoiceThePlayerUses() {
        val id = PlaylistStore.create("Heart", null, listOf(801, 802), Playlist.Source.CUSTOM)
        // The microphone permission is granted so recording can start without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.setContent { PlaylistDetailScreen(id) }
        compose.onNodeWithText("Record your voice").performClick()
        compose.waitForIdle()
        compose.mainClock.autoAdvance = false   // the take's clock would keep the screen busy
        // The button after "Ready to record" starts a take.
        clickAfter("Ready to record", 1)
        settle()
        // Robolectric's MediaRecorder writes nothing: the microphone's bytes land in the draft here.
        File(PlaylistStore.recordingFile(id).parentFile, "voice_${id}_draft.m4a").writeBytes(ByteArray(2048) { 1 })
        // With the clock held, the timer still reads 0:00, and the button after it stops the take.
        clickAfter("0:00", 1)
        settle()
        // The saved message appears more than once, so the first match is checked.
        compose.onAllNodesWithText("Recording saved").onFirst().assertExists()
        assertTrue(PlaylistStore.hasRecording(id))

        // With a saved recording, loading with RECORDED keeps RECORDED as the voice.
        PlayerEngine.load(PlaylistStore.playlist(id)!!, PlaylistStore.items(id), PlayerEngine.VoiceSource.RECORDED)
        assertEquals(PlayerEngine.VoiceSource.RECORDED, PlayerEngine.voiceSource)
    }
}
