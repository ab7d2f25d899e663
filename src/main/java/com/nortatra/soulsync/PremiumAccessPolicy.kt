package com.nortatra.soulsync

/**
 * Access rules over the entitlement cached by PurchaseAccess, which stores a null expiry as
 * Long.MAX_VALUE and no entitlement as 0.
 */
object PremiumAccessPolicy {
    /** A subscription counts while it is active and its expiry lies after now. */
    @JvmStatic
    fun hasSubscription(active: Boolean, expiresAt: Long, now: Long): Boolean =
        active && expiresAt > now

    /** Lifetime access, or a live subscription. */
    @JvmStatic
    fun hasAccess(lifetime: Boolean, active: Boolean, expiresAt: Long, now: Long): Boolean =
        lifetime || hasSubscription(active, expiresAt, now)
}
