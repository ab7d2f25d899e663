// Stand-in for the RevenueCat billing SDK's customer info (see Purchases.kt): the entitlements of
// the app user, with only the members the app reads.
package com.revenuecat.purchases

import android.net.Uri
import java.util.Date

class CustomerInfo(val entitlements: EntitlementInfos, val managementURL: Uri?)

/** [active] holds the entitlements the user has now, by identifier. */
class EntitlementInfos(val active: Map<String, EntitlementInfo>)

/** [expirationDate] is null for an entitlement that never expires. */
class EntitlementInfo(val expirationDate: Date?, val willRenew: Boolean)
