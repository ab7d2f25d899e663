/*
 * Picks a store link from a version JSON object: resolve tries the generic store_url, then the
 * platform-specific key, and returns the first that isValidFor accepts. Anything other than "ios"
 * is treated as Android.
 */
package com.nortatra.soulsync.update

import java.net.URI

import org.json.JSONObject

/**
 * Store-URL resolution. Invalid/missing → null
 * (caller shows primary only).
 */
object StoreLink {
    fun resolve(version: JSONObject, platform: String): String? {
        val specific = if (platform == "ios") "ios_store_url" else "android_store_url"
        // The generic store_url wins whenever it is valid, even if the platform key is also set.
        return listOf(version.optStringOrNull("store_url"), version.optStringOrNull(specific))
            .firstOrNull { it != null && isValidFor(it, platform) }
    }

    fun isValidFor(url: String, platform: String): Boolean {
        // A malformed URL yields false instead of throwing.
        val parsed = try { URI(url.trim()) } catch (e: Exception) { return false }
        val scheme = parsed.scheme?.lowercase() ?: return false
        // The host is null for opaque forms such as market: links, so those are matched by scheme
        // and prefix instead.
        val host = parsed.host?.lowercase()
        return if (platform == "ios") {
            scheme == "itms-apps" ||
                (scheme == "https" && (host == "apps.apple.com" || host == "itunes.apple.com"))
        } else {
            (scheme == "market" && parsed.toString().startsWith("market://details")) ||
                (scheme == "https" && (host == "play.google.com"
                    || host == "vendor.example"
                    || (host != null && host.endsWith(".vendor.example"))))
        }
    }
}
