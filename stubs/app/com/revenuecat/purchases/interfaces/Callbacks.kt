// Stand-in for the RevenueCat billing SDK's callback interfaces (see ../Purchases.kt).
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchasesError

interface ReceiveCustomerInfoCallback {
    fun onReceived(customerInfo: CustomerInfo)
    fun onError(error: PurchasesError)
}

interface SyncPurchasesCallback {
    fun onSuccess(customerInfo: CustomerInfo)
    fun onError(error: PurchasesError)
}

interface ReceiveOfferingsCallback {
    fun onReceived(offerings: Offerings)
    fun onError(error: PurchasesError)
}

fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}

fun interface RedeemWebPurchaseListener {
    fun handleResult(result: Result)

    sealed class Result {
        class Success(val customerInfo: CustomerInfo) : Result()
        class Expired(val obfuscatedEmail: String) : Result()
        object InvalidToken : Result()
        object PurchaseBelongsToOtherUser : Result()
        class Error(val error: PurchasesError) : Result()
    }
}
