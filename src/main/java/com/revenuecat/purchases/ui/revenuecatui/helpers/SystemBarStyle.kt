package com.revenuecat.purchases.ui.revenuecatui.helpers

import android.content.res.Configuration
import android.content.res.Resources

/**
 * Style of a system bar for [enableEdgeToEdge]: its scrim in light and dark mode, and how dark
 * mode is detected.
 */
internal class SystemBarStyle private constructor(
    private val lightScrim: Int,
    internal val darkScrim: Int,
    internal val detectDarkMode: (Resources) -> Boolean,
) {
    companion object {
        /** Follows the system's night mode. */
        fun auto(lightScrim: Int, darkScrim: Int) = SystemBarStyle(lightScrim, darkScrim) { resources ->
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
    }

    internal fun getScrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim
}
