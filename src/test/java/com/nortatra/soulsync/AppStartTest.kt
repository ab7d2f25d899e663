/*
 * Drives the real launch path in Robolectric through the compose rule. Each test waits out the
 * splash until the Settings tab label shows, then clicks by string resource and checks both the
 * screen and AppRouter's shared state. The helpers look nodes up by the activity's resolved text,
 * so the checks follow whatever language the resources give. Router state is cleared before and
 * after each test because it survives across tests in the sandbox. Some tests feed intents
 * straight to onNewIntent to cover the redemption link and the open-player extra.
 */
package com.nortatra.soulsync

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import androidx.media3.session.MediaSessionService
import com.nortatra.soulsync.audio.PlaybackService
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The app as Android starts it: SoulSyncApp, then MainActivity with its splash and RootScreen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.activity.getString(id)
    /**
     * Counts matches instead of asserting on one node. It answers false rather than failing when
     * the text is absent, and true even when several nodes carry the text.
     */
    private fun shows(id: Int) = compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls first so a button below the visible area still gets the click. It fails if the text
     * matches no node or more than one.
     */
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performScrollTo().performClick()
    /**
     * Goes through the activity's back dispatcher, so the app's own back handlers decide what
     * happens.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Before
    fun passSplash() {
        // Also runs before the splash wait, since an earlier test in the same sandbox may have
        // left the router mid-navigation.
        resetRouter()
        // Allows up to 20 seconds for the tab bar to appear after the splash; waitUntil fails the
        // test if it never does.
        compose.waitUntil(20_000) { shows(R.string.tab_settings) }
    }

    /** Objects outlive a test in Robolectric's sandbox: leave the router as the app starts it. */
    @After
    fun resetRouter() {
        Tab.entries.forEach { AppRouter.stack(it).clear() }
        AppRouter.tab = Tab.HOME
        AppRouter.scanRequest = null
        AppRouter.sheet = null
    }

    @Test
    fun appComesUpPastTheSplashToHomeWithFourTabs() {
        listOf(R.string.tab_home, R.string.tab_playlists, R.string.tab_profiles, R.string.tab_settings)
            .forEach { assertTrue(shows(it)) }
        assertTrue(shows(R.string.scansession))
        assertEquals(Tab.HOME, AppRouter.tab)
    }

    @Test
    fun rootScreenNavigatesTabsSheetsAndTheScanOverlay() {
        // Manage music: Settings tab with the music screen on top; reselecting Settings pops it.
        click(R.string.manageMusic)
        compose.waitForIdle()
        assertEquals(listOf<Route>(Route.Music), AppRouter.stack(Tab.SETTINGS))
        // Index 0 is used because the Settings text can match more than one node. Clicking the tab
        // while its stack is non-empty empties it.
        compose.onAllNodesWithText(text(R.string.tab_settings))[0].performClick()
        compose.waitForIdle()
        assertTrue(AppRouter.stack(Tab.SETTINGS).isEmpty())
        // Back at a tab's root goes Home.
        back()
        compose.waitForIdle()
        assertEquals(Tab.HOME, AppRouter.tab)

        click(R.string.activation_code)
        // The wait needs both the router state and the sheet's text on screen, since the UI only
        // follows the state after recomposition.
        compose.waitUntil(5_000) { AppRouter.sheet == GlobalSheet.ACTIVATION && shows(R.string.activation_text) }
        // This sheet is closed with a system back press, while the guide below is closed through
        // its Done button.
        Espresso.pressBack()
        compose.waitUntil(5_000) { AppRouter.sheet == null && !shows(R.string.activation_text) }

        click(R.string.guide_title)
        compose.waitUntil(5_000) { AppRouter.sheet == GlobalSheet.GUIDE && shows(R.string.infoHeading) }
        click(R.string.done)
        compose.waitUntil(5_000) { AppRouter.sheet == null && !shows(R.string.infoHeading) }

        click(R.string.scansession)
        compose.waitUntil(5_000) { AppRouter.scanRequest != null && shows(R.string.scan_who_title) }
    }

    @Test
    fun accessGatedSubscribeOpensTheWebCheckout() {
        click(R.string.subscribe)
        // The notification permission request may come first.
        val opened = generateSequence { shadowOf(compose.activity).nextStartedActivity }
            .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link must begin with the checkout prefix and end with the currency query.
        assertTrue(opened.dataString!!.startsWith("https://pay.rev.cat/"))
        assertTrue(opened.dataString!!.endsWith("?currency=THB"))
    }

    @Test
    fun redemptionLinkIsAnsweredByTheBillingServiceAndShown() {
        val launch = compose.activity.intent
        // The link arrives as a new intent to the running activity. Its token is one the billing
        // service refuses, so the invalid text is expected.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rc-soulsync://redeem_web_purchase?redemption_token=abc"))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link)
        compose.waitForIdle()
        // The refusal surfaces as an alert dialog whose message is the redeem_invalid string.
        assertEquals(text(R.string.redeem_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The activity swaps in the link without its data; ActivityScenario finds its activity by the launch intent.
        assertEquals(null, compose.activity.intent.data)
        compose.activity.intent = launch
    }

    @Test
    fun openPlayerIntentWithAPlayingSessionShowsTheFullPlayer() {
        // The media session service, bound as the system would bind it.
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        // Without this, the app's bind to PlaybackService would reach nothing in Robolectric. The
        // binder comes from onBind with the session interface action, the one a MediaController
        // connects through.
        shadowOf(compose.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(compose.activity, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val id = PlaylistStore.create("Morning", null, listOf(101, 102), Playlist.Source.CUSTOM)
        // openPlayer = false starts playback without raising the full player, so a later true
        // value can only come from the intent extra.
        compose.runOnUiThread { PlayerEngine.start(PlaylistStore.playlist(id)!!, openPlayer = false) }
        assertFalse(PlayerEngine.showFullPlayer)
        val open = Intent(compose.activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PLAYER, true)
        // The same extra that the session's activity intent carries in PlayerEngineTest, delivered
        // here to the activity that is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, open)
        compose.waitUntil(5_000) { shows(R.string.player_queue) }
        assertTrue(PlayerEngine.showFullPlayer)
        // PlayerEngine is a singleton, so it is stopped before the service is destroyed; otherwise
        // it would keep playing into the next test.
        compose.runOnUiThread { PlayerEngine.stop() }
        service.destroy()
    }
}
