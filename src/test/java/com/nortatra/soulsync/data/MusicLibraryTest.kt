/*
 * Checks that MusicLibrary copies a picked content URI into files/music and lists it after reload,
 * with a title taken from the file name. The new track is selected; deleting it removes the file
 * and falls back to the default track.
 */
package com.nortatra.soulsync.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MusicLibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun importingByContentUriCopiesAndSelectsTheTrackAndDeletingRemovesIt() {
        Prefs.init(context)
        MusicLibrary.init(context)
        val uri = Uri.parse("content://picker.test/audio/Rain: night.mp3")
        shadowOf(context.contentResolver).registerInputStream(uri, "ID3-bytes".byteInputStream())

        // import answers true even though the second URI has no registered stream; that one is
        // skipped.
        assertTrue(MusicLibrary.import(listOf(uri, Uri.parse("content://picker.test/missing.mp3"))))
        MusicLibrary.reload()
        val track = MusicLibrary.tracks.single { !it.isDefault }
        assertEquals("Rain: night", track.title)
        // The colon becomes an underscore in the stored file name, while the title keeps it.
        val file = File(context.filesDir, "music/Rain_ night.mp3")
        assertEquals("ID3-bytes", file.readText())
        assertEquals(Uri.fromFile(file), track.uri)
        assertEquals(track, MusicLibrary.selectedTrack)

        MusicLibrary.delete(track)
        assertFalse(file.exists())
        assertEquals(listOf(MusicLibrary.DEFAULT_ID), MusicLibrary.tracks.map { it.id })
        assertTrue(MusicLibrary.selectedTrack.isDefault)
    }
}
