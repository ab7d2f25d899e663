package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Edge-to-edge setup from API 23: transparent-able bars with light status bar icons. */
internal open class EdgeToEdgeApi23 {
    open fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.getScrim(statusBarIsDark)
        window.navigationBarColor = navigationBarStyle.darkScrim
        WindowInsetsControllerCompat(window, view).isAppearanceLightStatusBars = !statusBarIsDark
    }

    /** Before API 28 there is no cutout mode to set. */
    open fun adjustLayoutInDisplayCutoutMode(window: Window) {}
}
