// Stand-in for the RevenueCat billing SDK's offerings (see Purchases.kt): what the native paywall
// would sell. The app's web checkout does not ask for them.
package com.revenuecat.purchases

class Offerings(val current: Offering?)

class Offering(val availablePackages: List<Package>)

class Package
