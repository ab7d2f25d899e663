package com.nortatra.soulsync

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.nortatra.soulsync.audio.PlayerEngine
import com.nortatra.soulsync.data.AccessManager
import com.nortatra.soulsync.data.AppSync
import com.nortatra.soulsync.data.MusicLibrary
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.ui.RootScreen
import com.nortatra.soulsync.ui.SplashScreen
import com.nortatra.soulsync.ui.theme.SoulSyncTheme
import com.nortatra.soulsync.update.AppUpdate
import com.nortatra.soulsync.update.UpdateGateHost
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.WebPurchaseRedemption
import com.revenuecat.purchases.asWebPurchaseRedemption
import com.revenuecat.purchases.interfaces.RedeemWebPurchaseListener
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Implements PaywallResultHandler so the launcher created in onCreate() delivers paywall outcomes
 * to onActivityResult(result).
 */
class MainActivity : ComponentActivity(), PaywallResultHandler {
    // RevenueCat paywall launcher + UI state. The launcher is registered in
    // onCreate(), before onStart(), with this activity as its result handler.
    internal lateinit var paywallLauncher: PaywallActivityLauncher
    /**
     * Cleared by onActivityResult and by PaywallOfferingsCallback whenever a paywall attempt ends,
     * succeeds or fails.
     */
    internal var paywallBusy = false
    /**
     * onResume also runs on the initial launch, so this skips the sync refresh that first time.
     */
    private var firstResume = true

    override fun attachBaseContext(newBase: Context) {
        // Apply the user's chosen language BEFORE the base context is cached, so
        // every string in the UI is picked up in that language.
        Prefs.init(newBase)
        val locale = Prefs.locale()
        // Also changes the JVM default, so code that formats with Locale.getDefault() follows the
        // chosen language.
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        // Lets right-to-left languages mirror the layout, not just translate strings.
        config.setLayoutDirection(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Build the UI edge-to-edge so content can draw behind the transparent
        // status/nav bars instead of being clipped by system padding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        paywallLauncher = PaywallActivityLauncher(this, this)
        // Runs on every onCreate, including after recreate(), so the router gets a lambda bound to
        // the current instance.
        AppRouter.paywallLauncher = { showPaywall() }

        // Read an open_player request ONLY on a fresh launch (not a recreation,
        // e.g. after a language change) so the player doesn't pop up again.
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            SoulSyncTheme {
                // Show the splash cover until it reports it is done, then the app.
                val splashDone = rememberSaveable { mutableStateOf(false) }
                if (!splashDone.value) {
                    SplashScreen { splashDone.value = true }
                } else {
                    // Ask for notification permission once RootScreen is shown,
                    // so the system dialog appears over the app — not stacked
                    // on top of the cover.
                    LaunchedEffect(Unit) { askNotificationPermission() }
                    RootScreen()
                    // The OK button and onDismissRequest both clear the notice.
                    AppSync.notice?.let { msg ->
                        AlertDialog(
                            onDismissRequest = { AppSync.notice = null },
                            confirmButton = ComposableSingletonsMainActivityKt.dismissNoticeButton,
                            title = ComposableSingletonsMainActivityKt.appNameTitle,
                            text = { Text(msg) }
                        )
                    }
                }
                // Kept OUT of the splash branch so it is hosted both while the
                // cover is showing and after it.
                UpdateGateHost(splashDone.value)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Force-update check whenever the activity becomes visible (the app
        // returns to the foreground).
        AppUpdate.onForeground()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The onCreate gate does not apply here: a running activity still gets redemption links
        // and open-player requests.
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Picks up a purchase made in the browser after markCheckoutPending() in
        // openWebCheckout().
        PurchaseAccess.refreshAfterCheckoutIfNeeded(this)
        AccessManager.refresh()
        // App brought to the foreground (not the first launch): refresh the
        // synced data if it is due.
        if (firstResume) {
            firstResume = false
        } else {
            // Launched in lifecycleScope, so it is cancelled if the activity is destroyed.
            lifecycleScope.launch { AppSync.refreshIfDue() }
        }
    }

    /**
     * Redeems a web purchase link, or opens the player when launched from the
     * background-playback notification.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val redemption = intent.asWebPurchaseRedemption()
        if (redemption != null) {
            // Replaces getIntent() with a copy without the link, so later reads of intent don't
            // redeem it again. Extras are kept.
            setIntent(Intent(intent).setData(null))
            redeemWebPurchase(redemption)
        } else if (intent.getBooleanExtra(EXTRA_OPEN_PLAYER, false) && PlayerEngine.hasSession) {
            PlayerEngine.showFullPlayer = true
        }
    }

    private fun redeemWebPurchase(redemption: WebPurchaseRedemption) {
        // Purchases.sharedInstance is not touched unless PurchaseAccess reports it ready.
        if (!PurchaseAccess.isReady()) { showMessage(getString(R.string.redeem_error)); return }
        Toast.makeText(this, R.string.redeem_working, Toast.LENGTH_SHORT).show()
        Purchases.sharedInstance.redeemWebPurchase(redemption) { result ->
            runOnUiThread {
                val msg = when (result) {
                    is RedeemWebPurchaseListener.Result.Success -> {
                        AccessManager.updateFrom(result.customerInfo)
                        getString(R.string.redeem_success)
                    }
                    is RedeemWebPurchaseListener.Result.Expired ->
                        getString(R.string.redeem_expired_fmt, result.obfuscatedEmail)
                    is RedeemWebPurchaseListener.Result.InvalidToken -> getString(R.string.redeem_invalid)
                    is RedeemWebPurchaseListener.Result.PurchaseBelongsToOtherUser ->
                        getString(R.string.redeem_other_user)
                    is RedeemWebPurchaseListener.Result.Error -> getString(R.string.redeem_error)
                }
                showMessage(msg)
            }
        }
    }

    private fun showMessage(message: String) {
        // The result can arrive after the activity has finished; a dialog on a dead window would
        // fail.
        if (!isFinishing && !isDestroyed) {
            android.app.AlertDialog.Builder(this).setTitle(R.string.appname).setMessage(message)
                .setPositiveButton(R.string.ok, null).show()
        }
    }

    private fun openWebCheckout() {
        val checkoutUrl = "https://pay.rev.cat/YOUR_WEB_PURCHASE_LINK_ID/"
        if (checkoutUrl.isEmpty() || !PurchaseAccess.isReady()) {
            Toast.makeText(this, R.string.purchases_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // The ID becomes a path segment, so reserved characters are escaped, e.g.
        // "$RCAnonymousID:abc" becomes "%24RCAnonymousID%3Aabc".
        val appUserId = Uri.encode(Purchases.sharedInstance.appUserID)
        // checkoutUrl ends in "/", giving ".../<encoded id>?currency=THB".
        val destination = "$checkoutUrl$appUserId?currency=THB"
        try {
            // Marked before leaving the app so the onResume on return refreshes access.
            PurchaseAccess.markCheckoutPending(this)
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(destination))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            )
            Toast.makeText(this, R.string.checkout_opening, Toast.LENGTH_SHORT).show()
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.purchases_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    companion object { const val EXTRA_OPEN_PLAYER = "open_player" }

    /** Requests the notification permission on Android 13+ if not yet granted. */
    internal fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions never need
        // the request.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 41)
        }
    }

    /** Opens the external website checkout. */
    private fun showPaywall() {
        openWebCheckout()
    }

    override fun onActivityResult(result: PaywallResult) {
        // Cleared for every result, including Cancelled, so the paywall can be opened again.
        paywallBusy = false
        val message: String? = when (result) {
            is PaywallResult.Purchased -> {
                AccessManager.updateFrom(result.customerInfo)
                null
            }
            is PaywallResult.Restored -> {
                AccessManager.updateFrom(result.customerInfo)
                null
            }
            is PaywallResult.Error -> getString(R.string.purchase_error)
            // Sheet dismissed by the user — nothing to do.
            is PaywallResult.Cancelled -> null
        }
        message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        // Re-sync access state.
        AccessManager.refresh()
    }

    /**
     * Lightweight "relaunch" after a language change: stop playback, reload
     * the cached in-memory state, then recreate() this activity so
     * attachBaseContext() re-applies the newly-saved locale.
     */
    fun restartForLanguage() {
        PlayerEngine.stop()
        MusicLibrary.reload()
        PlaylistStore.reload()
        // After recreate() savedInstanceState is non-null, so handleIntent() is skipped and the
        // splash isn't shown again.
        recreate()
    }
}
