/*
 * Checks values that Prefs derives: the practice scans left, whether a scanner is set, and the
 * mapping from a language index to its locale, database table suffix and voice folder.
 */
package com.nortatra.soulsync.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Before
    fun init() = Prefs.init(ApplicationProvider.getApplicationContext())

    @Test
    fun practiceScansLeftNeverGoesBelowZero() {
        // Five practice scans in all: 2 used leaves 3, and 7 used is clamped to 0.
        Prefs.practiceScansUsed = 2
        assertEquals(3, Prefs.practiceScansLeft)
        Prefs.practiceScansUsed = 7
        assertEquals(0, Prefs.practiceScansLeft)
    }

    @Test
    fun hasScannerNeedsANameAndANonBlankAddress() {
        assertFalse(Prefs.hasScanner)
        Prefs.scannerName = "MS-1"
        Prefs.scannerAddress = " "
        assertFalse(Prefs.hasScanner)
        Prefs.scannerAddress = "AA:BB:CC:DD:EE:FF"
        assertTrue(Prefs.hasScanner)
        // The name None counts as no scanner, even with a valid address.
        Prefs.scannerName = "None"
        assertFalse(Prefs.hasScanner)
    }

    @Test
    fun localeTableSuffixAndVoiceFolderAgreeForEachLanguage() {
        val expected = listOf(
            Triple("en", "", "en"), Triple("ar", "_ar", "ar"), Triple("zh", "_cns", "cn"),
            Triple("ja", "_jp", "jp"), Triple("ru", "_ru", "ru"), Triple("th", "_th", "th"),
        )
        // The list index is the language code, from 0 for English to 5 for Thai.
        expected.forEachIndexed { code, (language, suffix, folder) ->
            assertEquals(language, Prefs.locale(code).language)
            assertEquals(suffix, Prefs.tableSuffix(code))
            assertEquals(folder, Prefs.voiceFolder(code))
        }
        // An index outside 0 to 5 falls back to English.
        assertEquals(Triple("en", "", "en"), Triple(Prefs.locale(9).language, Prefs.tableSuffix(9), Prefs.voiceFolder(9)))
    }
}
