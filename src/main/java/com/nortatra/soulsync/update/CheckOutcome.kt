package com.nortatra.soulsync.update

/** The result of one version check: a usable policy, or a failure. */
sealed class CheckOutcome {
    data class Policy(val policy: VersionPolicy) : CheckOutcome()

    /** [accessDenied] is true when the reply said access is not allowed, though it failed. */
    data class Failed(
        val reason: CheckFailure,
        val retryAfterSeconds: Long? = null,
        val accessDenied: Boolean = false,
    ) : CheckOutcome()
}
