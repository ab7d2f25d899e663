/*
 * Checks per-playlist listening totals, kept by day in a JSON map under listening_progress_v1. A
 * day is complete at 1800 seconds, and todayFraction is today's seconds over that goal.
 */
package com.nortatra.soulsync.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListeningProgressStoreTest {
    @Test
    fun todaysShareOfTheGoalAndCompletedDaysAsTheJourneyShowsThem() {
        Prefs.init(ApplicationProvider.getApplicationContext())
        // 1800 counts as complete and 1799.5 does not, so two of these three days are done.
        Prefs.raw.edit().putString(
            "listening_progress_v1",
            """{"7":{"2024-01-01":1800,"2024-01-02":1799.5,"2024-01-05":2400}}"""
        ).commit()
        ListeningProgressStore.init()
        assertEquals(2, ListeningProgressStore.completedDays(7))
        assertEquals(0.0, ListeningProgressStore.todayFraction(7), 0.0)

        // Ten additions of 90 seconds give 900, half of the 1800 goal.
        repeat(10) { ListeningProgressStore.add(90.0, 7) }
        assertEquals(0.5, ListeningProgressStore.todayFraction(7), 1e-9)
        assertEquals(2, ListeningProgressStore.completedDays(7))
        // Every 10th addition is written through to the prefs.
        val saved = Prefs.raw.getString("listening_progress_v1", "")!!
        assertEquals(true, saved.contains("\"${ListeningProgressStore.dayKey()}\":900"))

        ListeningProgressStore.add(1500.0, 7)
        // 1500 more makes 2400: the fraction is capped at 1.0, and today becomes a third completed
        // day.
        assertEquals(1.0, ListeningProgressStore.todayFraction(7), 0.0)
        assertEquals(3, ListeningProgressStore.completedDays(7))

        ListeningProgressStore.reset(7)
        assertEquals(0, ListeningProgressStore.completedDays(7))
    }
}
