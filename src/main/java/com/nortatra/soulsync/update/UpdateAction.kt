package com.nortatra.soulsync.update

/**
 * The app's four reactions to a version policy.
 */
enum class UpdateAction(val raw: String) {
    continueApp("continue"),
    showUpdate("show_update"),
    forceUpdate("force_update"),
    blocked("blocked");

    companion object {
        /**
         * An unknown or null raw value yields null rather than a default action.
         */
        fun fromRaw(s: String?): UpdateAction? = entries.firstOrNull { it.raw == s }
    }
}
