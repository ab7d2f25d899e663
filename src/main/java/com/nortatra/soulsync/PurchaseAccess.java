/*
 * Keeps a local copy of one RevenueCat entitlement in private shared preferences, so access checks
 * read only stored values while SDK callbacks rewrite them. initialize configures the SDK,
 * installs an update listener and calls refresh, which either starts a Play purchase sync or
 * fetches customer info; both paths end in update, which writes active, expires_at, will_renew and
 * management_url. The awaitingFresh flag ties these together: set when the stored project binding
 * differs from RC_PROJECT, it blocks listener updates and forces a network fetch until markFresh
 * records the binding. Checkout code calls markCheckoutPending before a purchase and
 * refreshAfterCheckoutIfNeeded afterwards.
 */
package com.nortatra.soulsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.revenuecat.purchases.CacheFetchPolicy;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;

/**
 * Google Play RevenueCat entitlement access. The entitlement state is cached in
 * preferences so access checks work while the SDK refreshes in the background.
 */
public final class PurchaseAccess {
    public static final String PREFS_NAME = "soulsync_purchases";
    public static final String ENTITLEMENT_ID = "Premium Access";
    private static final String RC_PROJECT = "9f4eb765";
    private static final String TAG = "PurchaseAccess";
    private static final String KEY_PROJECT = "rc_project";
    /**
     * The synced key embeds RC_PROJECT, so a different project starts with no synced flag without
     * any explicit clearing.
     */
    private static final String KEY_PLAY_SYNCED = "rc_play_synced_" + RC_PROJECT;
    /**
     * Holds the project whose cached entitlement fields were already removed, so repeated
     * initialize calls during one pending transition clear them only once.
     */
    private static final String KEY_CLEARED = "rc_cleared_for";
    /**
     * Both flags are written by SDK callbacks as well as by caller code; volatile makes each write
     * visible across threads.
     */
    private static volatile boolean awaitingFresh = false;
    private static volatile boolean syncing = false;

    private PurchaseAccess() { }

    public static void initialize(Context context) {
        String key = "goog_REVENUECATPUBLICSDKKEY".trim();
        // When the key fails this pattern the SDK is not configured here, so isReady reports the
        // SDK state and refresh does nothing unless it is configured.
        if (!key.matches("goog_[A-Za-z0-9]+")) {
            android.util.Log.w(TAG, "Google Play RevenueCat public SDK key is not configured.");
            return;
        }
        // When the stored project binding differs, clear the cached entitlement
        // once for the new project.
        prepareProjectTransition(context);
        Purchases.setLogLevel(LogLevel.ERROR);
        PurchasesConfiguration configuration = new PurchasesConfiguration.Builder(
                context.getApplicationContext(), key).build();
        Purchases.configure(configuration);
        if (awaitingFresh) {
            // Drop any customer info cached before the project switch.
            Purchases.getSharedInstance().invalidateCustomerInfoCache();
        }
        Purchases.getSharedInstance().setUpdatedCustomerInfoListener(
                customerInfo -> {
                    // Updates are ignored until the new project has delivered
                    // fresh customer info.
                    if (!awaitingFresh) {
                        update(context, customerInfo);
                    }
                });
        refresh(context);
    }

    private static void prepareProjectTransition(Context context) {
        SharedPreferences p = preferences(context);
        // The empty default means a first install also counts as a transition, so awaitingFresh
        // stays true until the first successful fetch.
        awaitingFresh = !RC_PROJECT.equals(p.getString(KEY_PROJECT, ""));
        // Example: rc_project and rc_cleared_for both unset, so the fields are removed and
        // rc_cleared_for is written; on a later launch before fresh data arrives, rc_cleared_for
        // already equals RC_PROJECT and nothing is removed.
        if (awaitingFresh && !RC_PROJECT.equals(p.getString(KEY_CLEARED, ""))) {
            p.edit().remove("active").remove("expires_at").remove("will_renew")
                    .remove("management_url").remove("checkout_pending")
                    .putString(KEY_CLEARED, RC_PROJECT).apply();
        }
    }

    /** Closes the project transition and records the current project binding. */
    private static void markFresh(Context context) {
        awaitingFresh = false;
        preferences(context).edit().putString(KEY_PROJECT, RC_PROJECT).apply();
    }

    /** Starts a Play purchase sync when one is needed. Returns true while a sync
     *  is in flight; its callback then updates or fetches the customer info. */
    private static boolean startPlaySyncIfNeeded(Context context) {
        // A second call during a sync returns true without starting another sync, leaving the
        // pending callback to deliver the data.
        if (syncing) return true;
        if (!needsPlaySync(context)) return false;
        syncing = true;
        final Context app = context.getApplicationContext();
        Purchases.getSharedInstance().syncPurchases(new SyncPurchasesCallback() {
            @Override
            public void onSuccess(CustomerInfo customerInfo) {
                syncing = false;
                preferences(app).edit().putBoolean(KEY_PLAY_SYNCED, true).apply();
                markFresh(app);
                update(app, customerInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                syncing = false;
                android.util.Log.w(TAG, "Play purchase sync failed; will retry: "
                        + error.getCode());
                // KEY_PLAY_SYNCED stays unset on failure, so the sync is attempted again on a
                // later refresh; meanwhile a plain fetch keeps the cache current.
                fetch(app);
            }
        });
        return true;
    }

    /** Play purchase sync is currently turned off. */
    private static boolean needsPlaySync(Context context) {
        return false;
    }

    public static boolean isReady() {
        return Purchases.isConfigured();
    }

    public static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Lifetime state kept in the app's "setting" preferences. */
    public static boolean isLifetime(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getBoolean("lifetime", false);
    }

    public static boolean hasSubscription(Context context) {
        SharedPreferences p = preferences(context);
        return PremiumAccessPolicy.hasSubscription(
                p.getBoolean("active", false), p.getLong("expires_at", 0),
                System.currentTimeMillis());
    }

    public static boolean hasAccess(Context context) {
        SharedPreferences p = preferences(context);
        return PremiumAccessPolicy.hasAccess(
                isLifetime(context), p.getBoolean("active", false),
                p.getLong("expires_at", 0), System.currentTimeMillis());
    }

    public static void update(Context context, CustomerInfo info) {
        EntitlementInfo e = info.getEntitlements().getActive().get(ENTITLEMENT_ID);
        boolean active = e != null;
        // A missing expiration date becomes Long.MAX_VALUE, so a non-expiring entitlement never
        // compares as expired; an inactive one stores 0.
        long expires = active ? (e.getExpirationDate() == null ? Long.MAX_VALUE
                : e.getExpirationDate().getTime()) : 0;
        boolean willRenew = active && e.getWillRenew();
        // A null management URL is stored as an empty string, the same value managementUrl returns
        // when nothing was stored.
        String manage = info.getManagementURL() == null ? ""
                : info.getManagementURL().toString();
        preferences(context).edit().putBoolean("active", active)
                .putLong("expires_at", expires).putBoolean("will_renew", willRenew)
                .putString("management_url", manage).apply();
    }

    public static boolean willRenew(Context context) {
        // Defaults to true before the first update has written a value.
        return preferences(context).getBoolean("will_renew", true);
    }
    public static long expiresAt(Context context) {
        return preferences(context).getLong("expires_at", 0);
    }
    public static String managementUrl(Context context) {
        return preferences(context).getString("management_url", "");
    }

    /** Flags that a checkout was started. */
    public static void markCheckoutPending(Context context) {
        preferences(context).edit().putBoolean("checkout_pending", true).apply();
    }

    /** After a pending checkout, clears the flag, invalidates the cache and
     *  refreshes the customer info once. */
    public static void refreshAfterCheckoutIfNeeded(Context context) {
        SharedPreferences p = preferences(context);
        // If the SDK is not ready, the flag is kept, so a later call can still perform the
        // refresh.
        if (p.getBoolean("checkout_pending", false) && isReady()) {
            // The flag is cleared before refreshing, so one checkout triggers only one forced
            // refresh, even when that fetch fails.
            p.edit().putBoolean("checkout_pending", false).apply();
            Purchases.getSharedInstance().invalidateCustomerInfoCache();
            refresh(context);
        }
    }

    public static void refresh(Context context) {
        if (!isReady()) return;
        // While a Play sync is in flight, its callback handles the refresh.
        if (startPlaySyncIfNeeded(context)) return;
        fetch(context);
    }

    private static void fetch(Context context) {
        final Context app = context.getApplicationContext();
        // Skip the cache while the project switch still awaits fresh data.
        CacheFetchPolicy policy = awaitingFresh ? CacheFetchPolicy.FETCH_CURRENT
                : CacheFetchPolicy.CACHED_OR_FETCHED;
        Purchases.getSharedInstance().getCustomerInfo(policy,
                new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(CustomerInfo customerInfo) {
                        // The first successful response after a project switch closes the
                        // transition; from then on, listener updates are applied and fetches may
                        // use the cache.
                        if (awaitingFresh) markFresh(app);
                        update(app, customerInfo);
                    }

                    @Override
                    public void onError(PurchasesError error) {
                        // On error, the stored values stay unchanged, so access checks keep using
                        // the last cached state, and awaitingFresh stays set, so the next fetch
                        // again bypasses the cache.
                        android.util.Log.w(TAG, "Could not refresh purchase access: "
                                + error.getCode());
                    }
                });
    }
}
