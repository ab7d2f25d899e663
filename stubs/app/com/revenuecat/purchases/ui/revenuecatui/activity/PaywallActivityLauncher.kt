// Stand-in for the RevenueCat paywall UI (com.revenuecat:purchases-ui), part of the outside
// billing service (see ../../../Purchases.kt). It has no paywall screen: with nothing that can be
// bought through it, a launched paywall closes unpurchased.
package com.revenuecat.purchases.ui.revenuecatui.activity

import androidx.activity.ComponentActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.PurchasesError

class PaywallActivityLauncher(activity: ComponentActivity, private val resultHandler: PaywallResultHandler) {
    fun launch(offering: Offering?, fontProvider: Any?, shouldDisplayDismissButton: Boolean) =
        resultHandler.onActivityResult(PaywallResult.Cancelled)
}

interface PaywallResultHandler {
    fun onActivityResult(result: PaywallResult)
}

sealed class PaywallResult {
    object Cancelled : PaywallResult()
    class Purchased(val customerInfo: CustomerInfo) : PaywallResult()
    class Restored(val customerInfo: CustomerInfo) : PaywallResult()
    class Error(val error: PurchasesError) : PaywallResult()
}
