package com.nortatra.soulsync.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.nortatra.soulsync.PurchaseAccess
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import java.util.Date

// Single access gate: access is granted by an active subscription or an
// active activation code. Exposes the result as Compose state.
object AccessManager {
    private lateinit var appContext: Context
    /**
     * State writes, listener re-syncs and the expiry check all run on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    // One runnable for the expiry re-check, so at most one is ever queued.
    private val expiryCheck = Runnable { refresh() }

    // ── Reactive state ──
    private val _hasAccess = mutableStateOf(false)
    /**
     * Backed by Compose state, so readers recompose when sync changes it.
     */
    val hasAccess: Boolean get() = _hasAccess.value

    private val _source = mutableStateOf(Source.FREE)
    val source: Source get() = _source.value

    private val _subscriptionActive = mutableStateOf(false)
    val subscriptionActive: Boolean get() = _subscriptionActive.value

    private val _willRenew = mutableStateOf(true)
    val willRenew: Boolean get() = _willRenew.value

    // Subscription expiry; null when there is no subscription or no known expiry.
    private val _expiryDate = mutableStateOf<Date?>(null)
    val expiryDate: Date? get() = _expiryDate.value

    // Set while `restore(...)` is in flight so a second tap is ignored.
    private val _restoring = mutableStateOf(false)
    val restoring: Boolean get() = _restoring.value

    /** Outcome of a user-initiated Restore. */
    enum class RestoreResult { RESTORED, NONE, ERROR }

    // Where the current grant came from.
    enum class Source { FREE, SUBSCRIPTION, ACTIVATION }

    // Held in a field: SharedPreferences keeps listeners only weakly.
    // Re-syncs on the main thread whenever the ledger's preferences change.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        if (Looper.myLooper() == Looper.getMainLooper()) sync()
        else ui.post { sync() }
    }

    /** Call once, from SoulSyncApp.onCreate after PurchaseAccess.initialize. */
    fun init(context: Context) {
        appContext = context.applicationContext
        // AppSync must be initialised before sync reads codeActive.
        AppSync.init(appContext)
        PurchaseAccess.preferences(appContext).registerOnSharedPreferenceChangeListener(listener)
        sync()
    }

    /** Recompute the derived values from AppSync + the ledger. Main thread. */
    fun sync() {
        val act = AppSync.codeActive
        val sub = PurchaseAccess.hasSubscription(appContext)
        val a = act || sub

        _hasAccess.value = a
        _subscriptionActive.value = sub
        // An activation code takes precedence when a subscription is also active.
        _source.value = when {
            act -> Source.ACTIVATION
            sub -> Source.SUBSCRIPTION
            else -> Source.FREE
        }

        // 0 and Long.MAX_VALUE both mean no usable expiry.
        val expMs = PurchaseAccess.expiresAt(appContext)
        // Only surface an expiry for a live subscriber.
        _expiryDate.value = if (sub && expMs in 1..<Long.MAX_VALUE) Date(expMs) else null
        // Non-subscribers report true, so the UI shows no cancelled-renewal state for them.
        _willRenew.value = if (sub) PurchaseAccess.willRenew(appContext) else true

        // (Re)arm the next expiry check. No subscriber → nothing to arm.
        scheduleExpiryCheck(if (sub) expMs else 0L)
    }

    // The delay is clamped to between 1 second and 6 hours.
    private fun scheduleExpiryCheck(expMs: Long) {
        // Cancel first, so a lapsed subscription leaves no stale check queued.
        ui.removeCallbacks(expiryCheck)
        if (expMs <= 0 || expMs == Long.MAX_VALUE) return

        // Fires 2 s past expiry. Examples: 10 min ahead gives 602,000 ms; already past gives 1,000
        // ms; a year ahead gives 21,600,000 ms and re-arms on each sync.
        val delay = (expMs - System.currentTimeMillis() + 2_000L)
            .coerceIn(1_000L, 6 * 60 * 60_000L)
        ui.postDelayed(expiryCheck, delay)
    }

    /** Refresh the ledger, then re-sync. */
    fun refresh() {
        // Runs from the expiry check; sync afterwards re-arms the next one.
        PurchaseAccess.refresh(appContext)
        sync()
    }

    /** Sync with the known ledger state, start a ledger refresh and return `hasAccess`. */
    fun checkAccess(): Boolean {
        sync() // apply any already-known ledger state first
        // The returned value reflects state before this refresh; a ledger preference change
        // re-syncs through the listener.
        PurchaseAccess.refresh(appContext)
        return hasAccess
    }

    /**
     * Restore previous purchases through RevenueCat, write the result into the
     * ledger and re-sync. Reports [RestoreResult.ERROR] if the store isn't
     * ready. Ignored while a restore is already running. Main thread.
     */
    fun restore(onResult: (RestoreResult) -> Unit) {
        if (_restoring.value) return // ignore a second tap while one is in flight
        if (!PurchaseAccess.isReady()) {
            onResult(RestoreResult.ERROR)
            return
        }
        // Set before the call, so a repeat tap returns early until a callback clears it.
        _restoring.value = true
        Purchases.sharedInstance.restorePurchases(object : ReceiveCustomerInfoCallback {
            override fun onReceived(customerInfo: CustomerInfo) {
                // Callbacks are posted to the main thread because the Compose state and ledger
                // sync are main-thread only.
                ui.post {
                    // Cleared before onResult, so the caller can start another restore from its
                    // callback.
                    _restoring.value = false
                    updateFrom(customerInfo)
                    onResult(
                        if (PurchaseAccess.hasSubscription(appContext)) RestoreResult.RESTORED
                        else RestoreResult.NONE
                    )
                }
            }

            override fun onError(error: PurchasesError) {
                ui.post {
                    _restoring.value = false
                    onResult(RestoreResult.ERROR)
                }
            }
        })
    }

    /**
     * Write a freshly-received [CustomerInfo] into the ledger and re-sync.
     * Main thread.
     */
    fun updateFrom(info: CustomerInfo) {
        PurchaseAccess.update(appContext, info)
        sync()
    }

}
