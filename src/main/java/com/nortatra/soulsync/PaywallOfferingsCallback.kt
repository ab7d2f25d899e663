/*
 * Works with MainActivity's shared paywallBusy flag: each path that launches no paywall clears the
 * flag here, while a launched paywall leaves it set until MainActivity.onActivityResult clears it.
 */
package com.nortatra.soulsync

import android.widget.Toast
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback

/**
 * Receives offerings and, on the UI thread, launches the RevenueCat paywall for the
 * current offering, or reports that purchases are unavailable.
 */
private class PaywallOfferingsCallback(
    private val activity: MainActivity
) : ReceiveOfferingsCallback {

    override fun onReceived(offerings: Offerings) {
        activity.runOnUiThread {
            val offering = offerings.current
            // A missing current offering, or one with no packages, cannot be shown, so the flag is
            // reset before reporting.
            if (offering == null || offering.availablePackages.isEmpty()) {
                activity.paywallBusy = false
                Toast.makeText(
                    activity,
                    R.string.purchases_unavailable,
                    Toast.LENGTH_LONG
                ).show()
                return@runOnUiThread
            }
            // paywallBusy stays set here; the launcher's result clears it later.
            activity.paywallLauncher.launch(offering, null, true)
        }
    }

    override fun onError(error: PurchasesError) {
        activity.runOnUiThread {
            // No paywall was launched, so the flag is reset here.
            activity.paywallBusy = false
            Toast.makeText(
                activity,
                R.string.purchase_error,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
