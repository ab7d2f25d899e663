/*
 * Tests premium access as the app starts it. AccessManager combines a billing entitlement and an
 * AppSync activation code into hasAccess and a source of FREE, SUBSCRIPTION or ACTIVATION. The
 * package is instrumented so that expiry can be tested by idling the looper. Licence calls go to a
 * LicenceServer on a free local port through the appsync.licence system property. The property is
 * cleared afterwards; without it, activation fails with the appsync_error text.
 */
package com.nortatra.soulsync.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.PurchaseAccess
import com.nortatra.soulsync.R
import com.nortatra.soulsync.stubs.LicenceServer
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Purchases
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.nortatra.soulsync"], // the app's "now" follows Robolectric's clock
)
class AccessManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // SoulSyncApp's start order.
    private fun start() {
        Prefs.init(context)
        PurchaseAccess.initialize(context)
        AccessManager.init(context)
    }

    @Test
    fun unpaidByDefaultHasNoAccessAndRestoreFindsNothing() {
        start()
        assertFalse(AccessManager.hasAccess)
        assertEquals(AccessManager.Source.FREE, AccessManager.source)
        // checkAccess re-evaluates access and answers false for an install with neither an
        // entitlement nor a code.
        assertFalse(AccessManager.checkAccess())
        var restored: AccessManager.RestoreResult? = null
        AccessManager.restore { restored = it }
        // The restore result is only set once the main looper is idled, so it is read after
        // idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AccessManager.RestoreResult.NONE, restored)
    }

    @Test
    fun paidEntitlementGivesAccessUntilItsExpiryPasses() {
        start()
        // The expiry is a minute ahead on Robolectric's clock, so idling 63 seconds later carries
        // now past it.
        val expiry = ShadowSystem.currentTimeMillis() + 60_000
        // Setting customerInfo on the shared Purchases instance gives checkAccess an entitlement
        // under ENTITLEMENT_ID to read.
        Purchases.sharedInstance.customerInfo = CustomerInfo(
            EntitlementInfos(mapOf(PurchaseAccess.ENTITLEMENT_ID to EntitlementInfo(Date(expiry), false))), null
        )
        assertTrue(AccessManager.checkAccess())
        assertEquals(AccessManager.Source.SUBSCRIPTION, AccessManager.source)
        assertEquals(Date(expiry), AccessManager.expiryDate)
        // Access drops without another checkAccess call, so the expiry is acted on by work posted
        // to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(63))
        assertFalse(AccessManager.hasAccess)
        assertNull(AccessManager.expiryDate)
    }

    @Test
    fun projectSwitchWipesTheCachedEntitlementOnce() {
        val p = PurchaseAccess.preferences(context)
        // The app started once already: an install bound to an older project, with a cached entry.
        p.edit().putString("rc_project", "old").remove("rc_cleared_for").putBoolean("checkout_pending", true).commit()
        PurchaseAccess.initialize(context)
        assertFalse(p.contains("checkout_pending"))
        // A restart before the new project delivered fresh info: the wipe has already run.
        p.edit().remove("rc_project").putBoolean("checkout_pending", true).commit()
        PurchaseAccess.initialize(context)
        // The flag survives, so the wipe was recorded and is not repeated.
        assertTrue(p.getBoolean("checkout_pending", false))
    }

    @Test
    fun licenceServerRefusesTheCodeAndTheRefusalIsTheText() {
        start()
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        val server = LicenceServer.start(0)
        try {
            System.setProperty("appsync.licence", "http://127.0.0.1:${server.address.port}")
            val result = runBlocking { AppSync.activate("AB12-CD34") }
            // A refusal becomes a failed Result whose message is the user-facing
            // activation_invalid text, and no code is saved or activated.
            assertEquals(context.getString(R.string.activation_invalid), result.exceptionOrNull()?.message)
            assertFalse(AppSync.codeActive)
            assertNull(AppSync.savedCode)
            assertFalse(AccessManager.checkAccess())
        } finally {
            server.stop(0)
            System.clearProperty("appsync.licence")
        }
        // This failure carries the generic appsync_error text, kept apart from the server's
        // refusal above.
        val noServer = runBlocking { AppSync.activate("AB12-CD34") }
        assertEquals(context.getString(R.string.appsync_error), noServer.exceptionOrNull()?.message)
    }

    @Test
    fun statusCheckRefusalEndsAnEarlierActivationWithANotice() {
        // An install activated earlier, as AppSync left it.
        context.getSharedPreferences("appsync", Context.MODE_PRIVATE).edit()
            .putBoolean("active", true).putString("code", "AB12-CD34").commit()
        start()
        assertEquals(AccessManager.Source.ACTIVATION, AccessManager.source)
        val server = LicenceServer.start(0)
        try {
            System.setProperty("appsync.licence", "http://127.0.0.1:${server.address.port}")
            // launchCheck asks the server about the saved code. A refusal clears the activation,
            // returns the source to FREE and leaves a notice.
            runBlocking { AppSync.launchCheck() }
        } finally {
            server.stop(0)
            System.clearProperty("appsync.licence")
        }
        assertFalse(AppSync.codeActive)
        assertEquals(AccessManager.Source.FREE, AccessManager.source)
        assertEquals(context.getString(R.string.activation_invalid), AppSync.notice)
    }
}
