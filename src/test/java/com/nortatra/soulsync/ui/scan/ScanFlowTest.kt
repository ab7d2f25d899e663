/*
 * Runs the scan flow screen from choosing a client and a scan mode to the result screen, with the
 * scan's clock stepped by hand. A scan runs on the main looper and on a discovery worker thread,
 * so scanToResult moves the looper on one simulated second at a time and gives the worker a moment
 * of real time between steps. A finished scan is read back from PlaylistStore, and the practice
 * scan count is read from Prefs. Premium libraries stay out of a smart scan without access, and
 * choosing one in a focused scan only launches the paywall.
 */
package com.nortatra.soulsync.ui.scan

import android.app.Application
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.ScanRequest
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.data.ProfileStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanFlowTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Strings come from the app's resources so that the tests follow the current locale's texts.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var ann = 0

    @Before
    fun freshStores() {
        // Each test gets a fresh client named Ann, whose id later ties the saved playlist back to
        // her.
        ann = ProfileStore.create("Ann")
    }

    /**
     * Formats a resource string with its arguments, as the screens do, so that assertions match
     * texts such as "remaining" counts exactly.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Lets the scan's clock run until the result screen shows; returns the saved playlist. */
    private fun scanToResult(): Playlist {
        // At most 150 steps of one simulated second each, so a scan that needs more than about 150
        // seconds of scan time fails with "no result".
        repeat(150) {
            if (compose.onAllNodesWithText(text(R.string.result_title)).fetchSemanticsNodes().isNotEmpty()) {
                // single() also asserts that the scan saved exactly one playlist.
                return PlaylistStore.playlists.single()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(2) // the discovery worker counts on its own thread
            // Lets Compose settle after each step so that the result title, if it is now shown, is
            // found on the next check.
            compose.waitForIdle()
        }
        throw AssertionError("no result")
    }

    @Test
    fun aPracticeSmartScanSavesItsResultAsAPlaylistAndUsesOnePracticeScan() {
        // A request with no client forces the test to pick Ann from the list; the empty lambda
        // ignores the screen's close callback.
        compose.setContent { ScanFlowScreen(ScanRequest(null)) {} }
        compose.onNodeWithText("Ann").performClick()
        compose.onNodeWithText(text(R.string.continue_smart)).performClick()
        // Before the scan starts, five practice scans are reported as left.
        compose.onNodeWithText(text(R.string.demo_remaining_fmt, 5)).assertExists()
        compose.onNodeWithText(text(R.string.start_scan)).performClick()

        val result = scanToResult()
        // Only reaching the result uses up a practice scan, so the counter reads 1.
        assertEquals(1, Prefs.practiceScansUsed)
        assertEquals(listOf(ann, Playlist.Source.SCAN), listOf(result.profileId, result.source))
        val items = PlaylistStore.items(result.id)
        // A smart scan saves from one to seven items.
        assertTrue(items.size in 1..7)
        // Without access the smart scan leaves out the premium libraries (21–24).
        assertTrue(items.all { it.libraryId <= 20 })
        compose.onNodeWithText(items.first().title).assertExists()
    }

    @Test
    fun withoutPracticeScansOrAScannerTheScanCannotStart() {
        // Marks every practice scan as used, so without a scanner or access nothing can start.
        Prefs.practiceScansUsed = Prefs.PRACTICE_SCANS
        compose.setContent { ScanFlowScreen(ScanRequest(ann)) {} }
        compose.onNodeWithText(text(R.string.continue_smart)).performClick()
        compose.onNodeWithText(text(R.string.demo_used_up)).assertExists()
        // The start button is disabled, so the click does nothing and the ready screen stays.
        compose.onNodeWithText(text(R.string.start_scan)).assertIsNotEnabled().performClick()
        compose.onNodeWithText(text(R.string.scan_ready_title)).assertExists()
        // The counter is left at its limit and does not go past it.
        assertEquals(Prefs.PRACTICE_SCANS, Prefs.practiceScansUsed)
    }

    @Test
    fun aFocusedScanKeepsToTheChosenLibrariesAndPremiumOnesNeedAccess() {
        var paywall = 0
        AppRouter.paywallLauncher = { paywall++ }
        compose.setContent { ScanFlowScreen(ScanRequest(ann)) {} }
        compose.onNodeWithText(text(R.string.focusscan)).performClick()
        // Karma is premium, so tapping it without access calls the paywall launcher and does not
        // select it, which keeps the selected count at 0.
        compose.onNodeWithText("Karma").performScrollTo().performClick()
        assertEquals(1, paywall)
        compose.onNodeWithText(text(R.string.focus_selected_fmt, 0)).assertExists()
        // The wheel starts at the top with the first meridian (Allergies, library 1).
        compose.onNodeWithContentDescription(text(R.string.wheel_hint)).performScrollTo()
            .performTouchInput { click(Offset(centerX, height * 0.1f)) }
        // After one tap on the wheel one library is selected, and the continue button's label
        // counts it.
        compose.onNodeWithText(text(R.string.continue_focus_fmt, 1)).performClick()
        compose.onNodeWithText(text(R.string.start_scan)).performClick()

        val items = PlaylistStore.items(scanToResult().id)
        assertTrue(items.isNotEmpty())
        // Every item comes from library 1, the only one chosen.
        assertEquals(setOf(1), items.map { it.libraryId }.toSet())
        // Unset so the counting hook does not carry into other tests through the shared router.
        AppRouter.paywallLauncher = null
    }
}
