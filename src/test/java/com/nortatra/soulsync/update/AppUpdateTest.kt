/*
 * Tests AppUpdate, the app-wide update checker, against a local version server: launch, foreground
 * and manual checks, the gate each leaves, the allowed update links, and UpdateGateHost's UI.
 * serve points the checker at a fresh server through system properties and re-initialises it, so
 * each case starts from the server's answer. Checks finish on other threads, so the tests either
 * idle the main looper until a condition holds or block on checkNow with runBlocking before
 * reading AppUpdate.gate.
 */
package com.nortatra.soulsync.update

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.AppRouter
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.stubs.VersionServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUpdateTest {
    @get:Rule
    val compose = createComposeRule()
    private var server: HttpServer? = null
    /**
     * A getter, so each use fetches the application context of the current test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the version server stand-in on 127.0.0.1 and points a fresh AppUpdate at it. */
    private fun serve(latest: String, minimum: String, status: String = "active", serverKey: String = KEY, message: String? = null) {
        server?.stop(0)
        // The arguments after the key are latest, minimum, status and message, as named in serve's
        // parameters.
        server = VersionServer.start(0, serverKey, latest, minimum, status, message, 0)
        System.setProperty("appsync.endpoint", "http://127.0.0.1:${server!!.address.port}${VersionServer.PATH}")
        System.setProperty("appsync.key", KEY)
        AppUpdate.init(app)
    }

    /**
     * Runs queued main-looper work and sleeps briefly, repeating until done() holds or ten seconds
     * pass; it returns without failing on timeout, so the assertion after it reports the problem.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (!done() && System.currentTimeMillis() < end)
    }

    @After
    fun stop() {
        server?.stop(0)
        System.clearProperty("appsync.endpoint")
        System.clearProperty("appsync.key")
    }

    @Test
    fun launchCheckOffersAnOptionalUpdateThatOpensOnlyAllowedLinks() {
        serve(latest = "1.1", minimum = "1.0")   // the installed version is 1.0
        val check = AppUpdate.startLaunchCheck()
        // Waits for the launch check's job to complete before the gate is read.
        idleUntil { check.isCompleted }
        // Latest 1.1 above installed 1.0 with minimum 1.0 gives an optional update when no session
        // is active.
        assertEquals(UpdateGate.Optional("1.1", null), AppUpdate.gate(sessionActive = false))
        // The default store URL is allowed, and opening it starts an activity with that URL.
        assertTrue(AppUpdate.openUpdate(AppSyncConfig.DEFAULT_STORE_URL))
        assertEquals(AppSyncConfig.DEFAULT_STORE_URL, shadowOf(app).nextStartedActivity.dataString)
        assertFalse(AppUpdate.openUpdate("https://elsewhere.example/app.apk"))
        // A link to any other host is refused and flags the link as unavailable.
        assertTrue(AppUpdate.linkUnavailable)
        AppUpdate.later()
        // Later dismisses the optional offer, so the gate is empty.
        assertEquals(null, AppUpdate.gate(sessionActive = false))
    }

    @Test
    fun foregroundCheckGatesARequiredUpdateEvenInASession() {
        serve(latest = "2.1", minimum = "2.0")
        AppUpdate.onForeground()
        idleUntil { !AppUpdate.isChecking }
        // Minimum 2.0 is above the installed 1.0, so the update is required and gates even with a
        // session active.
        assertEquals(UpdateGate.Required("2.1", null), AppUpdate.gate(sessionActive = true))
    }

    @Test
    fun manualCheckReportsEachResult() {
        // Each case is the server's latest, minimum and status, the manual result, and the gate
        // that should follow.
        val cases = listOf(
            Triple(listOf("1.0", "1.0", "active"), ManualResult.upToDate, null),
            Triple(listOf("1.2", "1.0", "active"), ManualResult.updateAvailable, UpdateGate.Optional("1.2", null)),
            Triple(listOf("1.2", "1.1", "active"), ManualResult.updateRequired, UpdateGate.Required("1.2", null)),
            Triple(listOf("1.0", "1.0", "disabled"), ManualResult.blocked, UpdateGate.Blocked(null)),
        )
        // Inside the loop `server` names the list of three server arguments.
        for ((server, result, gate) in cases) {
            serve(server[0], server[1], server[2])
            assertEquals(result, runBlocking { AppUpdate.checkNow() })
            assertEquals(gate, AppUpdate.gate(sessionActive = false))
        }
        serve("1.0", "1.0", serverKey = "another-key-0123456789")
        assertEquals(ManualResult.failed, runBlocking { AppUpdate.checkNow() })
        // A key mismatch fails the manual check and keeps "invalidKey" as the last diagnostic.
        assertEquals("invalidKey", AppUpdate.lastDiagnostic)
    }

    @Test
    fun gateHostShowsTheBlockingGateWithRetryThenTheOptionalCardAndTheNotice() {
        val text = { id: Int -> app.getString(id) }
        // Prefs must be ready before the host reads the stored state.
        Prefs.init(app)
        AppRouter.scanRequest = null // no scan session holds the offer back
        serve("1.0", "1.0", status = "disabled")
        runBlocking { AppUpdate.checkNow() }
        // appReady holds the optional offer back until the app is ready, and flipping this state
        // recomposes the host.
        val ready = mutableStateOf(false)
        compose.setContent { UpdateGateHost(appReady = ready.value) }
        // A disabled status blocks the app with the unavailable screen even before the app is
        // ready.
        compose.onNodeWithText(text(R.string.upd_unavailable_title)).assertIsDisplayed()
        // The server lets the app in again: Retry clears the gate; the offer waits for the app.
        serve("1.1", "1.0")
        compose.onNodeWithText(text(R.string.upd_retry)).performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text(R.string.upd_unavailable_title)).fetchSemanticsNodes().isEmpty()
        }
        // The gate is gone, but the optional offer waits while appReady is false.
        compose.onAllNodesWithText(text(R.string.upd_title_available)).assertCountEquals(0)
        ready.value = true
        // Once the app is ready the optional card shows for the 1.1 offer.
        compose.onNodeWithText(text(R.string.upd_title_available)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.upd_later)).performClick()
        // Later hides the card.
        compose.onAllNodesWithText(text(R.string.upd_title_available)).assertCountEquals(0)
        serve("1.0", "1.0", message = "Maintenance tonight")
        runBlocking { AppUpdate.checkNow() }
        // An active server message with no update shows as a notice.
        compose.onNodeWithText("Maintenance tonight").assertIsDisplayed()
    }

    private companion object {
        const val KEY = "test-app-key-0123456789"
    }
}
