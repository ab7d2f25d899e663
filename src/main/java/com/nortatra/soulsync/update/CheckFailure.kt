package com.nortatra.soulsync.update

/** Why a version check failed. */
enum class CheckFailure {
    invalidKey,
    appConfig,
    method,
    rateLimited,
    transient_,
    unsupported,
    invalidInstalledVersion,
    notConfigured,
}
