/*
 * Checks that SplashScreen shows the version, waits for the app-update launch check, and calls its
 * finish callback only after its minimum hold. The compose clock is driven by hand, and the main
 * looper is idled after each step so posted work runs.
 */
package com.nortatra.soulsync.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.nortatra.soulsync.update.AppUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun splashShowsTheVersionAndFinishesAfterTheLaunchChecksAndItsHold() {
        // SoulSyncApp has started AppUpdate without an appsync.key: its launch check answers notConfigured.
        var done = false
        // With a manual clock, only the advances below move time, so the hold can be timed
        // exactly.
        compose.mainClock.autoAdvance = false
        compose.setContent { SplashScreen { done = true } }
        compose.onNodeWithText("Version 1.0").assertExists()

        compose.mainClock.advanceTimeBy(1_000)
        // Runs work posted to the main looper, such as the launch check's answer, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("notConfigured", AppUpdate.lastDiagnostic)
        assertFalse(done)   // the splash holds at least 2.2 s

        // 1000 ms plus 1500 ms gives 2500 ms, past the 2.2 s hold, so the callback must now have
        // run.
        compose.mainClock.advanceTimeBy(1_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)
    }
}
