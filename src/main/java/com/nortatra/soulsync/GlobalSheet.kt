package com.nortatra.soulsync

/** App-level sheets, shown via AppRouter.sheet. */
enum class GlobalSheet { DEVICE, ACTIVATION, GUIDE }
