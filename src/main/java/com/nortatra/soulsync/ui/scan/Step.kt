/*
 * Models the scan flow as a closed set of steps: three carry no data, while Scanning, Result and
 * Retry each hold one value.
 */
package com.nortatra.soulsync.ui.scan

// ── Schritt-Flow ──
sealed interface Step {
    data object Prepare : Step
    data object Focus : Step
    data object Profile : Step
    data class Scanning(val session: Long) : Step
    data class Result(val playlistId: Int) : Step
    data class Retry(val message: String) : Step
}
