/*
 * Wraps content in a MaterialTheme whose colour scheme and type scale come from Soul, so Material
 * components pick up the plum, rose and gold palette and the Rubik styles.
 */
package com.nortatra.soulsync.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun SoulSyncTheme(content: @Composable () -> Unit) {
    // The system setting is read, but only the light scheme exists.
    isSystemInDarkTheme()
    // Built on lightColorScheme, so any colour role not set here, such as onSecondary or error,
    // keeps that function's default.
    val scheme = lightColorScheme(
        primary = Soul.plum,
        onPrimary = Color.White,
        secondary = Soul.rose,
        tertiary = Soul.gold,
        background = Color(0xFFFBF1EF),
        onBackground = Soul.ink,
        surface = Soul.cardStrong,
        onSurface = Soul.ink,
        surfaceVariant = Soul.chip,
        outline = Soul.cardBorder,
    )
    // Starts from the enclosing MaterialTheme.typography and replaces only the nine listed styles;
    // the display, headline and other styles stay as inherited.
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography.copy(
            titleLarge = Soul.title(22.sp),
            titleMedium = Soul.title(16.sp),
            titleSmall = Soul.title(14.sp),
            bodyLarge = Soul.body(16.sp),
            bodyMedium = Soul.body(14.sp),
            bodySmall = Soul.body(12.sp),
            labelLarge = Soul.title(14.sp),
            labelMedium = Soul.body(12.sp),
            labelSmall = Soul.body(11.sp),
        ),
        content = content,
    )
}
