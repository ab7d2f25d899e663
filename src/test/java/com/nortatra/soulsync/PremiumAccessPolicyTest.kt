/*
 * Pins the access rules. A subscription counts only while active and with an expiry strictly after
 * now, and lifetime access grants access whatever the subscription says.
 */
package com.nortatra.soulsync

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PremiumAccessPolicyTest {
    private val now = 1_000_000L

    @Test
    fun subscriptionCountsOnlyWhileActiveAndExpiryLiesAfterNow() {
        // An expiry equal to now already fails, while now + 1 passes.
        assertFalse(PremiumAccessPolicy.hasSubscription(true, now, now))
        assertTrue(PremiumAccessPolicy.hasSubscription(true, now + 1, now))
        assertTrue(PremiumAccessPolicy.hasSubscription(true, Long.MAX_VALUE, now))
        assertFalse(PremiumAccessPolicy.hasSubscription(false, Long.MAX_VALUE, now))
        assertFalse(PremiumAccessPolicy.hasSubscription(false, 0, now))
    }

    @Test
    fun lifetimeGivesAccessWithoutSubscription() {
        assertTrue(PremiumAccessPolicy.hasAccess(true, false, 0, now))
        assertFalse(PremiumAccessPolicy.hasAccess(false, true, now, now))
        assertTrue(PremiumAccessPolicy.hasAccess(false, true, Long.MAX_VALUE, now))
    }
}
