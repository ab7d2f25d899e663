package com.nortatra.soulsync.update

/** What started a version check. */
enum class CheckTrigger { launch, foreground, manual }
