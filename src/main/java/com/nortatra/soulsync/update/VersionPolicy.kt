/*
 * Holds one version-check result for a platform and installed version, and round-trips it through
 * a JSON string so it can be stored and read back later. toJson writes every field, and fromJson
 * reads them back, returning null instead of throwing on blank, malformed or unrecognised input.
 * reevaluated lets a stored policy be reused after the installed version changes by recomputing
 * the action, allowed and update flags from minimum and latest.
 */
package com.nortatra.soulsync.update

import org.json.JSONObject

data class VersionPolicy(
    val action: UpdateAction,
    val allowed: Boolean,
    val reason: String,
    val appStatus: String,
    val appMessage: String?,
    val latest: String?,
    val minimum: String?,
    val current: String,
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
    val storeUrl: String?,
    val checkIntervalHours: Int,
    /** The installed version this was evaluated against — see reevaluated(). */
    val installedVersion: String,
    val platform: String,
    val checkedAt: Long,
) {
    /** True for forceUpdate or blocked. */
    val isRestriction: Boolean
        get() = action == UpdateAction.forceUpdate || action == UpdateAction.blocked

    /** Serialize for round-tripping through fromJson (raw-value fields only). */
    fun toJson(): String = JSONObject().apply {
        // The action is stored by its raw value, which fromJson maps back through
        // UpdateAction.fromRaw.
        put("action", action.raw)
        put("allowed", allowed)
        put("reason", reason)
        put("appStatus", appStatus)
        // Null values are written as JSONObject.NULL so the key stays present; org.json drops a
        // key when put is given a plain null.
        put("appMessage", appMessage ?: JSONObject.NULL)
        put("latest", latest ?: JSONObject.NULL)
        put("minimum", minimum ?: JSONObject.NULL)
        put("current", current)
        put("updateAvailable", updateAvailable)
        put("updateRequired", updateRequired)
        put("storeUrl", storeUrl ?: JSONObject.NULL)
        put("checkIntervalHours", checkIntervalHours)
        put("installedVersion", installedVersion)
        put("platform", platform)
        put("checkedAt", checkedAt)
    }.toString()

    /**
     * Re-evaluate this stored policy against the actually-installed version.
     *
     * The result is unchanged for the version it was computed against. For any other version,
     * the action is recomputed from `minimum` and `latest`.
     *
     * `blocked` is not recomputed: only the installed/current versions are updated.
     */
    fun reevaluated(installed: String): VersionPolicy {
        if (installed == installedVersion) return this
        // A blocked policy keeps its action, allowed and update flags; only the two version fields
        // follow the new install.
        if (action == UpdateAction.blocked) return copy(installedVersion = installed, current = installed)

        // A null minimum or latest counts as not below or not behind. When installed is below
        // both, both flags are true and forceUpdate wins because below is checked first.
        val below = minimum != null && ReleaseVersion.compare(installed, minimum) < 0
        val behind = latest != null && ReleaseVersion.compare(installed, latest) < 0
        val recomputed = when {
            below -> UpdateAction.forceUpdate
            behind -> UpdateAction.showUpdate
            else -> UpdateAction.continueApp
        }
        // Here allowed is false only for forceUpdate. Reason, appStatus, appMessage, storeUrl,
        // checkIntervalHours and checkedAt are carried over unchanged.
        return copy(
            installedVersion = installed,
            current = installed,
            action = recomputed,
            allowed = recomputed != UpdateAction.forceUpdate,
            updateRequired = below,
            updateAvailable = behind,
        )
    }

    companion object {
        fun fromJson(s: String?): VersionPolicy? {
            // Null or blank input means nothing was stored.
            if (s.isNullOrBlank()) return null
            return try {
                val o = JSONObject(s)
                val raw = o.getString("action")
                // An action string that fromRaw does not recognise makes the whole policy
                // unreadable.
                val parsed = UpdateAction.fromRaw(raw) ?: return null
                // Each key read with a get call throws when it is missing or has the wrong type,
                // which lands in the catch. Reason, appStatus and checkIntervalHours fall back to
                // defaults instead.
                VersionPolicy(
                    action = parsed,
                    allowed = o.getBoolean("allowed"),
                    reason = o.optString("reason", ""),
                    appStatus = o.optString("appStatus", "active"),
                    appMessage = o.optStringOrNull("appMessage"),
                    latest = o.optStringOrNull("latest"),
                    minimum = o.optStringOrNull("minimum"),
                    current = o.getString("current"),
                    updateAvailable = o.getBoolean("updateAvailable"),
                    updateRequired = o.getBoolean("updateRequired"),
                    storeUrl = o.optStringOrNull("storeUrl"),
                    checkIntervalHours = o.optInt("checkIntervalHours", AppSyncConfig.DEFAULT_INTERVAL_HOURS),
                    installedVersion = o.getString("installedVersion"),
                    platform = o.getString("platform"),
                    checkedAt = o.getLong("checkedAt"),
                )
            } catch (_: Exception) {
                // Any parse failure gives the same null result as having no stored policy.
                null
            }
        }
    }
}
