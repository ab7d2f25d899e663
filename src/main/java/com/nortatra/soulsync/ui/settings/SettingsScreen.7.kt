package com.nortatra.soulsync.ui.settings

import androidx.compose.runtime.MutableState

// Small state-setter functions that the settings screen's composables pass as callbacks.

private fun settingsScreenSetText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Null is stored as is, so a cleared number stays empty rather than zero.
 */
private fun settingsScreenSetNumber(state: MutableState<Int?>, value: Int?) { state.value = value }

/**
 * Writing value recomposes every composable reading this state.
 */
private fun activationSheetSetFirst(state: MutableState<String>, value: String) { state.value = value }
private fun activationSheetSetSecond(state: MutableState<String>, value: String) { state.value = value }
