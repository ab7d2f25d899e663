package com.nortatra.soulsync.update

object AppSyncConfig {
    const val ENDPOINT = "https://appsync.vendor.example/api/v1/version.php"
    const val APP_ID = "soulsync"
    const val PLATFORM = "android"
    const val DEFAULT_STORE_URL = "https://play.google.com/store/apps/details?id=com.nortatra.soulsync"
    const val DEFAULT_APK_URL = "https://download.vendor.example/soulsync.apk"
    const val DEFAULT_INTERVAL_HOURS = 12
    const val TIMEOUT_MS = 6000

    data class UpdateLinks(val play: String, val apk: String)

    /**
     * Splits the server URL into install links: a Play link becomes the store link,
     * any other URL that StoreLink accepts for Android becomes the APK link, and
     * everything else falls back to the defaults.
     */
    fun androidLinks(serverUrl: String?): UpdateLinks {
        val raw = serverUrl?.trim()
        /**
         * Matched case-sensitively on the trimmed value, so surrounding spaces don't hide a Play
         * link.
         */
        val isPlay = raw?.startsWith("https://play.google.com/") == true || raw?.startsWith("market://details") == true
        /**
         * A Play link never becomes the APK link.
         */
        val apkSafe = raw != null && !isPlay && StoreLink.isValidFor(raw, PLATFORM)
        return UpdateLinks(
            play = if (isPlay) raw ?: DEFAULT_STORE_URL else DEFAULT_STORE_URL,
            apk = if (apkSafe) raw ?: DEFAULT_APK_URL else DEFAULT_APK_URL,
        )
    }

    /**
     * Unlike androidLinks, there is no trimming or check here; only null falls back to the store
     * link.
     */
    fun updateUrl(serverUrl: String?): String =
        serverUrl ?: DEFAULT_STORE_URL

    fun apkFirst(languageCode: String, directBuild: Boolean = false): Boolean =
        directBuild || languageCode.startsWith("zh")

    fun isUsableKey(key: String?): Boolean {
        if (key == null) return false
        val trimmed = key.trim()
        // Length and markers are checked after trimming, and markers case-insensitively.
        if (trimmed.length < 16) return false
        val lower = trimmed.lowercase()
        return !lower.contains("placeholder") && !lower.contains("your_") && !lower.contains("changeme") && !lower.contains("<") && !lower.contains("redacted")
    }
}
