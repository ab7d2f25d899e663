/*
 * Sets the shared Compose state to the mixing label, two spaces, then the percent.
 */
package com.nortatra.soulsync.ui.share

import androidx.compose.runtime.MutableState

internal suspend fun updatePreparingText(
    mixingText: String,
    percent: Int,
    preparingText: MutableState<String>,
) {
    preparingText.value = "$mixingText  $percent%"
}
