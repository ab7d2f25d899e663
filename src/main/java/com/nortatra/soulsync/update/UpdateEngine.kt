package com.nortatra.soulsync.update

import java.util.concurrent.CancellationException


import kotlinx.coroutines.CompletableDeferred

/**
 * The update-gate behavior.
 *
 * Layering: the engine owns check lifecycle, the session denial flag, the
 * persisted cache, gate decisions and notice dismissal. Presentation (when
 * to show dialogs, lifecycle hooks) is the caller's.
 *
 * Coalescing: concurrent callers await the same in-flight deferred; no new
 * check is started while one is in flight.
 */
class UpdateEngine(
    private val installedVersion: String,
    private val appKey: String?,
    private val store: UpdateStore,
    private val transport: UpdateTransport,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val platform: String = AppSyncConfig.PLATFORM,
) {
    var policy: VersionPolicy? = null
        private set
    /** Runtime-only, never persisted: true after an access-denied failure this session. */
    var sessionDenied: Boolean = false
        private set
    var lastFailure: CheckFailure? = null
        private set

    private var configErrorStop = false
    private var inFlight: CompletableDeferred<CheckOutcome>? = null
    private var nextAutoCheckAt = 0L   // gates automatic (foreground) checks

    // True only when the cached policy's installed_version differs from
    // the current installed one; forces a recheck.
    private var cachedForOtherVersion = false

    private var dismissedThisVisit = false   // optional-dialog decline

    // Loading here lets gate() answer from the cached policy before any check completes.
    init { loadCache() }

    val keyUsable: Boolean get() = AppSyncConfig.isUsableKey(appKey)

    private fun loadCache() {
        val cached = VersionPolicy.fromJson(store.getString(KEY_POLICY))
        if (cached == null || cached.platform != platform) {
            policy = null
            return
        }
        // A cache written under another installed version is still used after re-evaluation, but
        // isDue stays true until a fresh policy arrives.
        cachedForOtherVersion = cached.installedVersion != installedVersion
        policy = cached.reevaluated(installedVersion)
    }

    // Due: restrictions and once-denied sessions always re-check;
    // otherwise every check_interval_hours since the last checked_at.
    fun isDue(): Boolean {
        val now = clock()
        if (!keyUsable || configErrorStop) return false
        // The backoff that apply sets after a failure or restriction holds off automatic checks
        // until it passes.
        if (now < nextAutoCheckAt) return false
        val p = policy ?: return true
        if (cachedForOtherVersion) return true     // forced recheck
        if (p.isRestriction || sessionDenied) return true
        // For example, 24 hours makes the check due once 86_400_000 ms have passed since
        // checkedAt.
        return now - p.checkedAt >= p.checkIntervalHours * HOUR_MS
    }

    suspend fun check(trigger: CheckTrigger): CheckOutcome? {
        // Callers arriving during a check share its result instead of starting another request.
        inFlight?.let { return it.await() }
        // Only foreground checks honour isDue and its backoff. Launch checks skip only after a
        // configuration error, and manual checks always proceed.
        if (trigger == CheckTrigger.foreground && !isDue()) return null
        if (trigger == CheckTrigger.launch && configErrorStop) return null

        if (!keyUsable) {
            lastFailure = CheckFailure.notConfigured
            return CheckOutcome.Failed(CheckFailure.notConfigured)
        }
        if (!ReleaseVersion.isValid(installedVersion)) {
            lastFailure = CheckFailure.invalidInstalledVersion
            configErrorStop = true
            return CheckOutcome.Failed(CheckFailure.invalidInstalledVersion)
        }

        val deferred = CompletableDeferred<CheckOutcome>()
        inFlight = deferred
        val outcome = try {
            val body = VersionResponse.requestBody(installedVersion, platform)
            val reply = transport.post(body)
            VersionResponse.parse(reply, installedVersion, platform, clock())
        } catch (e: CancellationException) {
            // Cancellation is not a server failure: it is not recorded and
            // does not advance nextAutoCheckAt.
            inFlight = null
            // Cancelling the deferred passes the cancellation on to coalesced waiters instead of
            // leaving them suspended.
            deferred.cancel()
            throw e   // always rethrow — swallowing CancellationException breaks structured concurrency
        } catch (e: Exception) {
            // Any other exception, parse errors included, is treated as transient.
            CheckOutcome.Failed(CheckFailure.transient_)
        }
        // State is applied before inFlight clears and waiters resume, so waiters see the updated
        // policy.
        apply(outcome, trigger)
        inFlight = null
        deferred.complete(outcome)
        return outcome
    }

    private fun apply(outcome: CheckOutcome, trigger: CheckTrigger) {
        val now = clock()
        when (outcome) {
            is CheckOutcome.Policy -> {
                policy = outcome.policy
                sessionDenied = false               // ordinary success clears it
                lastFailure = null
                cachedForOtherVersion = false
                // Restrictive policies are rechecked after one minute; otherwise no backoff
                // remains.
                nextAutoCheckAt = if (outcome.policy.isRestriction) now + RESTRICTED_RECHECK_MS else 0
                store.putString(KEY_POLICY, outcome.policy.toJson())
                // a successful manual check reopens the optional offer
                if (trigger == CheckTrigger.manual) dismissedThisVisit = false
            }
            is CheckOutcome.Failed -> {
                lastFailure = outcome.reason
                if (outcome.accessDenied) sessionDenied = true
                // Retry guard: 5 min transient; Retry-After (at least 1 min)
                // when rate-limited.
                val wait = when (outcome.reason) {
                    // For example, Retry-After 30 s becomes 30_000 ms, raised to 60_000. 120 s
                    // gives 120_000 ms, and a missing value gives 60_000.
                    CheckFailure.rateLimited ->
                        ((outcome.retryAfterSeconds ?: 0L) * 1000).coerceAtLeast(RATE_LIMIT_BACKOFF_MS)
                    else -> TRANSIENT_BACKOFF_MS
                }
                nextAutoCheckAt = now + wait
                // Retrying won't clear these failures, so launch and foreground checks stop;
                // manual checks still run.
                if (outcome.reason in setOf(
                        CheckFailure.invalidKey, CheckFailure.appConfig,
                        CheckFailure.method, CheckFailure.notConfigured,
                        CheckFailure.invalidInstalledVersion,
                    )
                ) configErrorStop = true                         // fail fast
            }
        }
    }

    // The most restrictive reaction wins. Returns null = no screen
    // (CONTINUE, or notice recently dismissed).
    fun gate(sessionActive: Boolean): UpdateGate? {
        val p = policy
        // Blocked and forced updates apply even during an active session and ignore dismissal.
        if (p?.action == UpdateAction.blocked) return UpdateGate.Blocked(p.appMessage)
        if (p?.action == UpdateAction.forceUpdate) {
            // Uses the latest version when present, otherwise the minimum.
            return UpdateGate.Required(
                version = p.latest ?: p.minimum, storeUrl = p.storeUrl)
        }
        // An access denial this session blocks even when the cached policy would allow continuing.
        if (sessionDenied) return UpdateGate.Blocked(message = p?.appMessage)
        // Optional offers and notices are never shown during an active session.
        if (p == null || sessionActive) return null

        val now = clock()
        val interval = p.checkIntervalHours * HOUR_MS
        if (p.action == UpdateAction.showUpdate) {
            if (dismissedThisVisit) return null   // this visit's decline
            return UpdateGate.Optional(version = p.latest, storeUrl = p.storeUrl)
        }
        // continue + non-empty app_message → dismissible notice
        val notice = p.appMessage?.trim()
        if (!notice.isNullOrEmpty()) {
            val dismissed = store.getString(KEY_NOTICE)
            val dismissedAt = store.getLong(KEY_NOTICE_AT) ?: 0L
            // The same notice text stays hidden for one check interval after dismissal. Changed
            // text shows at once.
            if (dismissed == notice && now - dismissedAt < interval) return null
            return UpdateGate.Notice(notice)
        }
        return null
    }

    fun dismissOptional() { dismissedThisVisit = true }
    fun newVisit() { dismissedThisVisit = false }

    fun dismissNotice() {
        // The text is stored trimmed so it compares equal to what gate checks.
        val notice = policy?.appMessage?.trim() ?: return
        store.putString(KEY_NOTICE, notice)
        store.putLong(KEY_NOTICE_AT, clock())
    }

    // A null outcome (check skipped) counts as failed. An access denial reads as blocked.
    fun manualResult(outcome: CheckOutcome?): ManualResult = when (outcome) {
        is CheckOutcome.Policy -> when (outcome.policy.action) {
            UpdateAction.continueApp -> ManualResult.upToDate
            UpdateAction.showUpdate -> ManualResult.updateAvailable
            UpdateAction.forceUpdate -> ManualResult.updateRequired
            UpdateAction.blocked -> ManualResult.blocked
        }
        is CheckOutcome.Failed ->
            if (outcome.accessDenied) ManualResult.blocked else ManualResult.failed
        null -> ManualResult.failed
    }

    companion object {
        const val KEY_POLICY = "ms.appsync.policy"
        const val KEY_NOTICE = "ms.appsync.noticeDismissed"
        const val KEY_NOTICE_AT = "ms.appsync.noticeDismissedAt"
        const val KEY_DISMISSED_VERSION = "ms.appsync.dismissedVersion"
        const val KEY_DISMISSED_AT = "ms.appsync.dismissedAt"
        const val HOUR_MS = 3_600_000L
        const val TRANSIENT_BACKOFF_MS = 5 * 60_000L
        const val RATE_LIMIT_BACKOFF_MS = 60_000L
        const val RESTRICTED_RECHECK_MS = 60_000L
    }
}
