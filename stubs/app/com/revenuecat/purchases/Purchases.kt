// Stand-in for the RevenueCat billing SDK (com.revenuecat:purchases), which is an outside
// billing service and not rebuilt here. It keeps the members the app calls and answers unpaid:
// the account starts without an active entitlement, restore and sync find nothing.
package com.revenuecat.purchases

import android.content.Context
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.RedeemWebPurchaseListener
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import java.util.UUID

/** The SDK's entry point: one configured instance per process. */
class Purchases private constructor(configuration: PurchasesConfiguration) {

    /**
     * The account as the billing backend knows it: no entitlement until a purchase is made.
     * Nothing in the app sets it; a test may replace it, which reaches the listener as an update.
     */
    var customerInfo: CustomerInfo = CustomerInfo(EntitlementInfos(emptyMap()), null)
        set(value) {
            field = value
            updatedCustomerInfoListener?.onReceived(value)
        }

    var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null

    /** Anonymous app user id, kept per install like the SDK's. */
    val appUserID: String = configuration.context
        .getSharedPreferences("com.revenuecat.purchases.standin", Context.MODE_PRIVATE).let { p ->
            p.getString("app_user_id", null) ?: ("\$RCAnonymousID:" + UUID.randomUUID().toString()
                .replace("-", "")).also { p.edit().putString("app_user_id", it).apply() }
        }

    /** The stand-in reads the account directly, so there is no cache to drop. */
    fun invalidateCustomerInfoCache() {}

    fun getCustomerInfo(fetchPolicy: CacheFetchPolicy, callback: ReceiveCustomerInfoCallback) =
        callback.onReceived(customerInfo)

    /** Restoring finds the store purchases of this account, which are none unless one was made. */
    fun restorePurchases(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo)

    fun syncPurchases(callback: SyncPurchasesCallback) = callback.onSuccess(customerInfo)

    /** No web purchase was ever made with this stand-in, so every redemption token is unknown. */
    fun redeemWebPurchase(redemption: WebPurchaseRedemption, listener: RedeemWebPurchaseListener) =
        listener.handleResult(RedeemWebPurchaseListener.Result.InvalidToken)

    companion object {
        private var instance: Purchases? = null

        @JvmStatic
        var logLevel: LogLevel = LogLevel.ERROR

        @JvmStatic
        val isConfigured: Boolean get() = instance != null

        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "Purchases.configure must be called before Purchases.sharedInstance"
            )

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases(configuration).also { instance = it }
    }
}

class PurchasesConfiguration private constructor(val context: Context, val apiKey: String) {
    class Builder(private val context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(context.applicationContext, apiKey)
    }
}

enum class LogLevel { ERROR }

enum class CacheFetchPolicy { CACHED_OR_FETCHED, FETCH_CURRENT }

class PurchasesError(val code: String)
