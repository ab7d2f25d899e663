package com.nortatra.soulsync.update

/** What a manual check reports to the user. */
enum class ManualResult { upToDate, updateAvailable, updateRequired, blocked, failed }
