// Stand-in for the RevenueCat billing SDK's web purchase redemption link (see Purchases.kt).
package com.revenuecat.purchases

import android.content.Intent

/** A redemption link's token, e.g. from rc-soulsync://redeem_web_purchase?redemption_token=… */
class WebPurchaseRedemption(val redemptionToken: String)

/** The redemption carried by this intent's link, or null when it is not a redemption link. */
fun Intent.asWebPurchaseRedemption(): WebPurchaseRedemption? {
    val uri = data ?: return null
    if (uri.host != "redeem_web_purchase") return null
    return uri.getQueryParameter("redemption_token")?.takeIf { it.isNotBlank() }
        ?.let { WebPurchaseRedemption(it) }
}
