package com.nortatra.soulsync.ui.device

/**
 * One scan hit; rssi comes from the first result for that address.
 */
data class FoundDevice(val name: String, val address: String, val rssi: Int)
