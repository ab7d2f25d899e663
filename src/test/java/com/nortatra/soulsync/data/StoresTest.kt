/*
 * Checks that profiles, playlists, their item order and profile assignments come back after the
 * stores are reinitialised. The test writes through ProfileStore and PlaylistStore, then calls
 * restart and reads again, so every assertion sees what was reloaded rather than what was held in
 * memory. A second round deletes a profile and a playlist, restarts again, and checks what is left
 * behind.
 */
package com.nortatra.soulsync.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.audio.PlayerEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** As after an app restart: the stores and a fresh database connection read everything again. */
    private fun restart() {
        // Prefs and Database are set up before the stores and the player engine that read from
        // them.
        Prefs.init(context)
        Database.init(context, "1")
        ProfileStore.init(context)
        PlaylistStore.init(context)
        PlayerEngine.init(context)
    }

    @Test
    fun playlistsWithTheirItemsProfilesAndAssignmentsSurviveARestart() {
        restart()
        val ann = ProfileStore.create(" ann ", email = " ann@example.com ")
        val bob = ProfileStore.create("Bob", note = " note ")
        val morning = PlaylistStore.create("Morning", ann, listOf(803, 801), Playlist.Source.SCAN)
        // The blank name is replaced by "Evening" in the update below, which also puts item 102
        // before 101.
        val evening = PlaylistStore.create(" ", null, listOf(101), Playlist.Source.CUSTOM)
        PlaylistStore.update(evening, "Evening", null, listOf(102, 101))
        PlaylistStore.assign(evening, bob)
        ProfileStore.update(ProfileStore.profile(bob)!!.copy(name = "Bobby ", phone = " 555 "))

        restart()
        assertEquals(listOf("ann", "Bobby"), ProfileStore.profiles.map { it.name })
        // The second profile created reads back with colour index 1, and its trimmed phone reads
        // back as "555".
        assertEquals(listOf("ann@example.com", " note ", "555", 1), ProfileStore.profile(bob)!!.let {
            listOf(ProfileStore.profile(ann)!!.email, it.note, it.phone, it.colorIndex) })
        // The playlist created later is listed first.
        assertEquals(listOf(evening, morning), PlaylistStore.playlists.map { it.id })
        assertEquals(Playlist.Source.SCAN, PlaylistStore.playlist(morning)!!.source)
        // Items keep the order they were given in (803 before 801), not numeric order.
        assertEquals(listOf(803, 801), PlaylistStore.items(morning).map { it.id })
        assertEquals(listOf(102, 101), PlaylistStore.itemIds(evening))
        assertEquals(listOf("Evening"), PlaylistStore.playlistsForProfile(bob).map { it.name })

        ProfileStore.delete(ProfileStore.profile(ann)!!)
        PlaylistStore.delete(evening)
        restart()
        assertEquals(listOf(bob), ProfileStore.profiles.map { it.id })
        assertEquals(listOf(morning), PlaylistStore.playlists.map { it.id })
        // Deleting Ann keeps her playlist but leaves it with no profile.
        assertNull(PlaylistStore.playlist(morning)!!.profileId)
        // A deleted playlist's id gives an empty item list, not an error.
        assertEquals(emptyList<Int>(), PlaylistStore.itemIds(evening))
    }
}
