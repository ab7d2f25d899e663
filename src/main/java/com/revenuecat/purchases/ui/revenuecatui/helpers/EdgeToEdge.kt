package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.graphics.Color
import android.view.Window

// Edge-to-edge setup applied directly to a [Window].

internal val DefaultLightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)

/**
 * The alphas 0xe6 (230/255, about 90%) and 0x80 (128/255, about 50%) keep the navigation bar
 * readable over content.
 */
internal val DefaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

/**
 * Enables edge to edge display for this window. This sets up the decor view so that content
 * draws behind the system bars.
 *
 * @param statusBarStyle the [SystemBarStyle] to apply to the status bar.
 * @param navigationBarStyle the [SystemBarStyle] to apply to the navigation bar.
 */
@Suppress("UNUSED")
internal fun Window.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(DefaultLightScrim, DefaultDarkScrim),
) {
    val view = decorView
    val statusBarIsDark = statusBarStyle.detectDarkMode(view.resources)
    val navigationBarIsDark = navigationBarStyle.detectDarkMode(view.resources)
    // The API 30 variant is always used, but it is called through the EdgeToEdgeApi23 type.
    val impl: EdgeToEdgeApi23 = EdgeToEdgeApi30()
    impl.setUp(statusBarStyle, navigationBarStyle, this, view, statusBarIsDark, navigationBarIsDark)
    // The cutout mode is set after setUp has configured the bars.
    impl.adjustLayoutInDisplayCutoutMode(this)
}
