/*
 * Accumulates listened seconds per playlist and per calendar day in memory and stores them as
 * nested JSON in Prefs.raw. From that map it derives today's share of the 30-minute goal and how
 * many days reached it. init must run first, or reads see an empty map. add saves only after ten
 * calls since the last save, and save bumps revision so Compose readers recompose.
 */
package com.nortatra.soulsync.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONObject

/** Per-playlist daily listening progress — toward a 21-day / 30-min practice. */
object ListeningProgressStore {
    private const val KEY = "listening_progress_v1"
    const val PROGRAM_DAYS = 21
    const val DAILY_GOAL_SECONDS = 1800.0

    /**
     * Keyed by playlist id as a string, then by yyyy-MM-dd day key, with seconds listened as the
     * value.
     */
    private val data = LinkedHashMap<String, MutableMap<String, Double>>()
    private var unsaved = 0

    /**
     * Read by Compose as observable state, so it changes only on save and not on each add.
     */
    var revision by mutableIntStateOf(0)
        private set

    fun init() {
        Prefs.raw.getString(KEY, null)?.let {
            try {
                val obj = JSONObject(it)
                for (k in obj.keys()) {
                    val inner = obj.getJSONObject(k)
                    val m = mutableMapOf<String, Double>()
                    for (d in inner.keys()) m[d] = inner.getDouble(d)
                    data[k] = m
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Formats in the device's default time zone, so a day's total follows local midnight.
     */
    fun dayKey(date: Date = Date()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    fun add(seconds: Double, playlistId: Int) {
        val m = data.getOrPut(playlistId.toString()) { mutableMapOf() }
        val k = dayKey()
        // Adds to today's running total, e.g. 1790 + 20 gives 1810 and crosses the 1800-second
        // goal.
        m[k] = (m[k] ?: 0.0) + seconds
        unsaved++
        if (unsaved >= 10) save()
    }

    fun save() {
        // Saves the whole map each time, not just the changes.
        unsaved = 0
        val obj = JSONObject()
        data.forEach { (p, days) ->
            val inner = JSONObject()
            for ((d, s) in days) inner.put(d, s)
            obj.put(p, inner)
        }
        Prefs.raw.edit().putString(KEY, obj.toString()).apply()
        revision += 1
    }

    fun todaySeconds(playlistId: Int): Double = data[playlistId.toString()]?.get(dayKey()) ?: 0.0
    fun todayFraction(playlistId: Int): Double =
        (todaySeconds(playlistId) / DAILY_GOAL_SECONDS).coerceAtMost(1.0)

    /**
     * Counts any days at or above 1800 seconds, not only consecutive ones, capped at 21; e.g. 25
     * qualifying days report 21.
     */
    fun completedDays(playlistId: Int): Int =
        (data[playlistId.toString()]?.values?.count { it >= DAILY_GOAL_SECONDS } ?: 0)
            .coerceAtMost(PROGRAM_DAYS)

    /**
     * Saves at once so the cleared playlist is persisted and observers refresh.
     */
    fun reset(playlistId: Int) {
        data.remove(playlistId.toString())
        save()
    }
}
