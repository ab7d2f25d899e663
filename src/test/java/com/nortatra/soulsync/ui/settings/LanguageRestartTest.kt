/*
 * Starts the full MainActivity, waits for its splash to give way to the tabs, and switches the app
 * language from the settings screen. Confirming the choice stores it in Prefs and recreates the
 * activity, so the assertions read the stored index and the locale of the activity's resources
 * afterwards. The JVM default locale is set back to English after the test so later tests see
 * English texts.
 */
package com.nortatra.soulsync.ui.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.nortatra.soulsync.MainActivity
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.Prefs
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LanguageRestartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun english() = Locale.setDefault(Locale.ENGLISH)

    @Test
    fun aConfirmedLanguageIsStoredAndTheActivityRestartsInIt() {
        // Reads strings through the activity so that each lookup follows the activity's locale at
        // that moment.
        val text = { id: Int -> compose.activity.getString(id) }
        // The splash gives way to the tabs.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.tab_settings)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.tab_settings)).performClick()
        // The current language's row opens the picker; the scroll is needed because the row may be
        // below the fold.
        compose.onNodeWithText("English").performScrollTo().performClick()
        compose.onNodeWithText("日本語").performClick()
        compose.onNodeWithText(text(R.string.ok)).performClick()
        compose.waitForIdle()
        // Choosing 日本語 and confirming stores 3 as the language setting.
        assertEquals(3, Prefs.lang)
        // The recreated activity's configuration now leads with Japanese.
        assertEquals("ja", compose.activity.resources.configuration.locales[0].language)
    }
}
