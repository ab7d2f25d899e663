/*
 * Prepares a window for full-screen display by enabling edge-to-edge drawing, hardware
 * acceleration and system-bar backgrounds, without resizing for the keyboard.
 */
package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.view.Window
import android.view.WindowManager

internal const val EDGE_TO_EDGE_WINDOW_THEME = android.R.style.Theme_Translucent_NoTitleBar

internal fun Window.applyEdgeToEdge() {
    enableEdgeToEdge()
    addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
}
