/*
 * Builds the version-check request body and turns an HttpReply into a CheckOutcome. parse runs a
 * fixed sequence of gates: HTTP status, the ok flag, the app object and its key, the access
 * decision, the next action, the version block, and finally a consistency check between action and
 * flags. Only a reply that passes every gate becomes a Policy wrapping a VersionPolicy, and each
 * failing gate returns early with a CheckFailure.
 */
package com.nortatra.soulsync.update

import org.json.JSONObject

/// Parses and validates the version-check reply; pure, with the clock passed in.
/// A non-2xx, empty, invalid-JSON or contract-violating reply yields a failed outcome.
object VersionResponse {
    /// Strips a leading UTF-8 BOM and surrounding whitespace before JSON parsing.
    fun cleanJson(body: String): String =
        body.trimStart('\uFEFF', ' ', '\n', '\r', '\t').trimEnd()

    /**
     * The platform defaults to the configured one, so callers normally pass only the installed
     * version.
     */
    fun requestBody(installed: String, platform: String = AppSyncConfig.PLATFORM): String =
        JSONObject().apply {
            put("app", AppSyncConfig.APP_ID)
            put("platform", platform)
            put("app_version", installed)
        }.toString()

    fun parse(
        reply: HttpReply,
        installed: String,
        platform: String,
        now: Long,
    ): CheckOutcome {
        // A malformed body (truncated, HTML error page, plain text, a JSON scalar)
        // becomes null instead of throwing.
        val json = try {
            reply.body?.let { JSONObject(cleanJson(it)) }
        } catch (_: Exception) {
            null
        }
        // Status is checked before the parsed body is used, so a 500 with valid JSON still fails
        // as transient_. Only this branch forwards retryAfterSeconds.
        if (reply.status !in 200..299) {
            return CheckOutcome.Failed(
                when (reply.status) {
                    // Both 404 and 400 map to appConfig, and any unlisted status such as 503 falls
                    // to transient_.
                    401 -> CheckFailure.invalidKey
                    404 -> CheckFailure.appConfig
                    400 -> CheckFailure.appConfig
                    405 -> CheckFailure.method
                    429 -> CheckFailure.rateLimited
                    else -> CheckFailure.transient_
                },
                retryAfterSeconds = reply.retryAfterSeconds,
            )
        }
        if (json == null) return CheckOutcome.Failed(CheckFailure.transient_)
        // Only a JSON boolean true passes; a missing ok, the string "true" or 1 all fail as
        // transient_.
        if (json.opt("ok") != true) return CheckOutcome.Failed(CheckFailure.transient_)

        val app = json.optJSONObject("app")
            ?: return CheckOutcome.Failed(CheckFailure.unsupported)
        if (app.optString("key") != AppSyncConfig.APP_ID) return CheckOutcome.Failed(CheckFailure.appConfig)
        val access = json.optJSONObject("access")
            ?: return CheckOutcome.Failed(CheckFailure.unsupported)
        val allowedValue = access.opt("allowed")
        // Checked by type rather than with optBoolean, so a missing or string-valued allowed is
        // rejected as unsupported instead of defaulting.
        if (allowedValue !is Boolean) return CheckOutcome.Failed(CheckFailure.unsupported)
        val allowed = allowedValue
        // From here on, failures carry accessDenied = !allowed, so a reply that denied
        // access still says so.
        val nextAction = UpdateAction.fromRaw(access.optStringOrNull("next_action"))
            ?: return CheckOutcome.Failed(
                CheckFailure.unsupported,
                accessDenied = !allowed,
            )
        val version = json.optJSONObject("version")
            ?: return CheckOutcome.Failed(
                CheckFailure.unsupported,
                accessDenied = !allowed,
            )
        val current = version.optStringOrNull("current")
        // A missing or malformed current version is reported as invalidInstalledVersion rather
        // than unsupported.
        if (current == null || !ReleaseVersion.isValid(current)) {
            return CheckOutcome.Failed(
                CheckFailure.invalidInstalledVersion,
                accessDenied = !allowed,
            )
        }
        // Absent flags read as false, so continueApp and blocked replies are valid without them.
        val updateAvailable = version.optBoolean("update_available", false)
        val updateRequired = version.optBoolean("update_required", false)

        // Rejects replies whose action contradicts the flags; forceUpdate ignores allowed, and
        // blocked ignores both flags. For example, showUpdate with allowed=true,
        // update_available=true and update_required=true is invalid.
        val contractValid = when (nextAction) {
            UpdateAction.continueApp -> allowed && !updateRequired
            UpdateAction.showUpdate -> allowed && updateAvailable && !updateRequired
            UpdateAction.forceUpdate -> updateRequired
            UpdateAction.blocked -> !allowed
        }
        if (!contractValid) {
            return CheckOutcome.Failed(
                CheckFailure.unsupported,
                accessDenied = !allowed,
            )
        }

        // An interval outside 1..720 falls back to 12h.
        val interval = json.optJSONObject("policy")
            ?.optInt("check_interval_hours", AppSyncConfig.DEFAULT_INTERVAL_HOURS)
            ?.takeIf { it in 1..720 } ?: AppSyncConfig.DEFAULT_INTERVAL_HOURS

        // Optional fields never fail the parse: an invalid latest or minimum becomes null, and
        // reason and status fall back to defaults.
        return CheckOutcome.Policy(
            VersionPolicy(
                action = nextAction,
                allowed = allowed,
                reason = access.optString("reason", ""),
                appStatus = app.optString("status", "active"),
                appMessage = app.optStringOrNull("message"),
                latest = version.optStringOrNull("latest")?.takeIf { ReleaseVersion.isValid(it) },
                minimum = version.optStringOrNull("minimum")?.takeIf { ReleaseVersion.isValid(it) },
                current = current,
                updateAvailable = updateAvailable,
                updateRequired = updateRequired,
                storeUrl = StoreLink.resolve(version, platform),
                checkIntervalHours = interval,
                installedVersion = installed,
                platform = platform,
                checkedAt = now,
            ),
        )
    }
}
