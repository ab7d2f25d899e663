/*
 * Checks the settings screen's cards and the activation sheet against the shared AppRouter,
 * AccessManager and AppSync state, with local HTTP servers in place of the licence and update
 * services. Endpoints reach the app through system properties, which a test sets before it acts,
 * and AppUpdate is re-initialised after each server start so that it reads them. stop shuts the
 * server and clears the router fields and properties, because all of them outlive a test.
 */
package com.nortatra.soulsync.ui.settings

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.GlobalSheet
import com.nortatra.soulsync.R
import com.nortatra.soulsync.Route
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AppSync
import com.nortatra.soulsync.stubs.LicenceServer
import com.nortatra.soulsync.stubs.VersionServer
import com.nortatra.soulsync.update.AppUpdate
import com.nortatra.soulsync.update.UpdateGate
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val text = { id: Int -> app.getString(id) }
    /**
     * At most one server runs at a time; a test that restarts one stops the old server first.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        server?.stop(0)
        AppRouter.paywallLauncher = null
        AppRouter.sheet = null
        listOf("appsync.licence", "appsync.endpoint", "appsync.key").forEach { System.clearProperty(it) }
    }

    /**
     * Returns true when at least one node shows the text, so it can be polled in waitUntil without
     * failing while the text is missing.
     */
    private fun shows(s: String) = compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun withoutAccessTheMembershipCardOffersSubscribeAndTheActivationCode() {
        var paywalls = 0
        AppRouter.paywallLauncher = { paywalls++ }
        compose.setContent { SettingsScreen() }
        compose.onNodeWithText(text(R.string.access_free)).performClick()
        compose.onNodeWithText(text(R.string.subscribe)).performClick()
        // Both the free-access card and the subscribe button open the paywall, once each.
        assertEquals(2, paywalls)
        compose.onNodeWithText(text(R.string.activation_code)).performClick()
        // The activation code row opens the global activation sheet through the router and not
        // inside the settings screen.
        assertEquals(GlobalSheet.ACTIVATION, AppRouter.sheet)
    }

    @Test
    fun restoreWithNothingToRestoreSaysSo() {
        compose.setContent { SettingsScreen() }
        compose.onNodeWithText(text(R.string.restore)).performScrollTo().performClick()
        // With no purchase to restore the screen says so, and access stays closed.
        compose.onNodeWithText(text(R.string.restore_none)).assertIsDisplayed()
        assertFalse(AccessManager.hasAccess)
    }

    @Test
    fun anActivationCodeRefusedByTheLicenceServerShowsWhyAndAccessStaysClosed() {
        // Port 0 lets the system pick a free port; the real one is read back from the server's
        // address.
        server = LicenceServer.start(0)
        System.setProperty("appsync.licence", "http://127.0.0.1:${server!!.address.port}")
        compose.setContent { ActivationSheet {} }
        compose.onNode(hasSetTextAction()).performTextInput("ABCD-1234")
        compose.onNodeWithText(text(R.string.activate)).performClick()
        // The licence check is a network call off the main thread, so the test polls up to ten
        // seconds for the refusal text.
        compose.waitUntil(10_000) { shows(text(R.string.activation_invalid)) }
        assertFalse(AppSync.codeActive)
        assertFalse(AccessManager.hasAccess)
    }

    @Test
    fun checkForUpdatesReportsEachAnswerOfTheUpdateServer() {
        // Starts a version server that offers the given latest version with minimum 1.0 and status
        // active, answers only to serverKey, and points AppUpdate at it, while the app always
        // sends KEY.
        fun serve(latest: String, serverKey: String) {
            server?.stop(0)
            server = VersionServer.start(0, serverKey, latest, "1.0", "active", null, 0)
            System.setProperty("appsync.endpoint", "http://127.0.0.1:${server!!.address.port}${VersionServer.PATH}")
            System.setProperty("appsync.key", KEY)
            AppUpdate.init(app)
        }
        compose.setContent { SettingsScreen() }
        val reports = listOf(
            KEY to text(R.string.upd_up_to_date),
            "another-key-0123456789" to text(R.string.upd_check_failed) + " (invalidKey)",
        )
        for ((serverKey, report) in reports) {
            serve("1.0", serverKey)   // the installed version is 1.0
            compose.onNodeWithText(text(R.string.upd_check)).performScrollTo().performClick()
            compose.waitUntil(10_000) { shows(report) }
            // Closes the result dialog so the next round's button can be reached.
            compose.onNodeWithText(text(R.string.ok)).performClick()
        }
        // A newer version is offered by the update gate; the settings screen adds no notice.
        serve("1.1", KEY)
        compose.onNodeWithText(text(R.string.upd_check)).performScrollTo().performClick()
        // The gate, not the screen, is polled: with latest 1.1 against installed 1.0 it turns
        // Optional.
        compose.waitUntil(10_000) { AppUpdate.gate(sessionActive = false) == UpdateGate.Optional("1.1", null) }
        // No notice mentioning the app name appears on the settings screen itself.
        compose.onAllNodesWithText(text(R.string.appname)).assertCountEquals(0)
    }

    @Test
    fun theCardsOpenTheDeviceSheetMusicGuideAndContactLink() {
        compose.setContent { SettingsScreen() }
        compose.onNodeWithText(text(R.string.setup_scan)).performScrollTo().performClick()
        assertEquals(GlobalSheet.DEVICE, AppRouter.sheet)
        compose.onNodeWithText(text(R.string.guide_title)).performScrollTo().performClick()
        assertEquals(GlobalSheet.GUIDE, AppRouter.sheet)
        compose.onNodeWithText(text(R.string.manageMusic)).performScrollTo().performClick()
        assertEquals(Route.Music, AppRouter.currentStack.last())
        compose.onNodeWithText(text(R.string.contact_us)).performScrollTo().performClick()
        // Contact opens a mailto: intent to the support address, started from the application
        // context.
        assertEquals("mailto:support@vendor.example", shadowOf(app).nextStartedActivity.dataString)
    }

    private companion object {
        /**
         * The key the app sends; matching the server's key gives a successful check.
         */
        const val KEY = "test-app-key-0123456789"
    }
}
