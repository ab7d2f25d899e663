/*
 * Wraps the private SharedPreferences file "setting", and init must run before any property is
 * touched. Each property reads or writes the file on access, and writes go through apply(). Only
 * the scanner and practice-scan setters bump revision, so composables that read hasScanner or
 * practiceScansLeft refresh when those values change. The lang index picks the locale, the table
 * suffix and the voice folder together.
 */
package com.nortatra.soulsync.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

object Prefs {
    /**
     * The number of practice scans allowed before practiceScansLeft reaches zero.
     */
    const val PRACTICE_SCANS = 5

    private lateinit var prefs: SharedPreferences

    // Observable revision counter: reading it inside a composable registers reactivity.
    var revision by mutableIntStateOf(0)
        private set

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("setting", Context.MODE_PRIVATE)
    }

    /**
     * Exposes the underlying preferences for keys these properties do not wrap.
     */
    val raw: SharedPreferences get() = prefs

    /**
     * The setter does not bump revision, so language changes are not seen through it.
     */
    var lang: Int
        get() = prefs.getInt("lang", 0)
        set(value) { prefs.edit().putInt("lang", value).apply() }

    /**
     * "None" marks an unset scanner, both as the default and in the hasScanner check.
     */
    var scannerName: String
        get() = prefs.getString("bles", "None") ?: "None"
        set(value) { prefs.edit().putString("bles", value).apply(); revision++ }

    var scannerAddress: String
        get() = prefs.getString("blesaddr", "None") ?: "None"
        set(value) { prefs.edit().putString("blesaddr", value).apply(); revision++ }

    var practiceScansUsed: Int
        get() = prefs.getInt("blankscan", 0)
        set(value) { prefs.edit().putInt("blankscan", value).apply(); revision++ }

    /** Lifetime unlock flag. */
    var activated: Boolean
        get() = prefs.getBoolean("lifetime", false)
        set(value) { prefs.edit().putBoolean("lifetime", value).apply() }

    /** App version stored on the last run. */
    var lastAppVersion: String
        get() = prefs.getString("app_ver", "") ?: ""
        set(value) { prefs.edit().putString("app_ver", value).apply() }

    /** Tone-to-voice balance for the mixer. */
    var mixBalance: Float
        get() = prefs.getFloat("mix_balance", 0.7f)
        set(value) { prefs.edit().putFloat("mix_balance", value).apply() }

    /**
     * Clamped at zero: 2 used gives 3 left, and 7 used gives -2, which becomes 0.
     */
    val practiceScansLeft: Int get() = (PRACTICE_SCANS - practiceScansUsed).coerceAtLeast(0)

    /** True when a scanner name and a non-blank address are stored. */
    val hasScanner: Boolean get() = revision >= 0 && scannerName != "None" && scannerAddress != "None" && scannerAddress.isNotBlank()

    /**
     * Indexes 1 to 5 select a language, and any other value, including the default 0, gives
     * English.
     */
    fun locale(lang: Int = this.lang): Locale = when (lang) {
        1 -> Locale.forLanguageTag("ar-SA")
        2 -> Locale.SIMPLIFIED_CHINESE
        3 -> Locale.JAPANESE
        4 -> Locale.forLanguageTag("ru-RU")
        5 -> Locale.forLanguageTag("th-TH")
        else -> Locale.ENGLISH
    }

    /**
     * English uses an empty suffix, so its table name is the base name.
     */
    fun tableSuffix(lang: Int = this.lang): String = when (lang) {
        1 -> "_ar"; 2 -> "_cns"; 3 -> "_jp"; 4 -> "_ru"; 5 -> "_th"; else -> ""
    }

    fun voiceFolder(lang: Int = this.lang): String = when (lang) {
        1 -> "ar"; 2 -> "cn"; 3 -> "jp"; 4 -> "ru"; 5 -> "th"; else -> "en"
    }
}
