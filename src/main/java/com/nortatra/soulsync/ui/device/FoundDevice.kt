package com.nortatra.soulsync.ui.device

/**
 * One scan hit; rssi comes from the first result for that address. hasName is false while the row
 * shows the unknown-device label.
 */
data class FoundDevice(val name: String, val address: String, val rssi: Int, val hasName: Boolean = true)
