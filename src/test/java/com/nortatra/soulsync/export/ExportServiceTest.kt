/*
 * Runs ExportService's PDF and audio exports under Robolectric. PdfDocument is swapped for
 * ShadowPdfDocument, so the exported file holds the drawn text, one page per line. The PDF test
 * exports every item of every library and checks the file name, the page numbering, the
 * prepared-for line and that every affirmation appears. The audio tests reach only ExportService's
 * error paths, whose messages are compared with string resources.
 */
package com.nortatra.soulsync.export

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.Database
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class ExportServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Creates a custom playlist named "Morning" and reads it back, failing if the store returns
     * null.
     */
    private fun playlist(itemIds: List<Int>, profileId: Int? = null): Playlist =
        PlaylistStore.playlist(PlaylistStore.create("Morning", profileId, itemIds, Playlist.Source.CUSTOM))!!

    @Test
    fun thePdfOfAPlaylistHoldsItsAffirmationsOnNumberedPages() {
        val ann = ProfileStore.create("Ann")
        // Every item of every library is enough text to run past one page, which the page-count
        // check below needs.
        val list = playlist(Database.libraries().flatMap { Database.itemIds(it.id) }, ann)
        val items = PlaylistStore.items(list.id)

        val file = ExportService.makePdf(context, list, items, ProfileStore.profile(ann))

        // The file name joins profile name, playlist name and "Affirmations".
        assertEquals("Ann - Morning - Affirmations.pdf", file.name)
        val pages = file.readLines()
        assertTrue(pages.size > 1)
        // Each page line must end with "· n", where n counts up from 1 for the first page.
        pages.forEachIndexed { i, page -> assertTrue(page.trimEnd().endsWith("· ${i + 1}")) }
        assertTrue(pages[0].contains(context.getString(R.string.pdf_prepared_for) + ": Ann"))
        // All whitespace is stripped from the page text and from each affirmation, so text wrapped
        // across drawn lines still matches.
        val text = pages.joinToString(" ").replace(Regex("\\s+"), "")
        assertTrue(items.all { text.contains(it.affirmation.replace(Regex("\\s+"), "")) })
    }

    @Test
    fun theAudioOfGuidedVoiceAndTheDefaultMusicEndsInTheExportMessage() {
        // AssetManager.openFd needs surefire's `--add-opens java.base/java.io=ALL-UNNAMED` on JDK 17.
        context.assets.openFd("en/en101.mp3").close()
        val list = playlist(listOf(101, 102))
        // runCatching keeps the failure as a value, so its message can be compared with the
        // resource string.
        val result = runCatching {
            runBlocking { ExportService.makeAudio(context, list, PlaylistStore.items(list.id), null, false, 0.7f) }
        }
        // Robolectric's MediaExtractor finds no track in a real file, so the bundled music counts as
        // unreadable (on a device the .m4a is written); the guided voices were found.
        assertEquals(context.getString(R.string.export_no_music), result.exceptionOrNull()?.message)
    }

    @Test
    fun withoutVoiceTheExportSaysSo() {
        val list = playlist(listOf(101))
        // The same call with the fifth argument set to true, on a single item, throws
        // ExportException carrying the no-voice string.
        val e = assertThrows(ExportService.ExportException::class.java) {
            runBlocking { ExportService.makeAudio(context, list, PlaylistStore.items(list.id), null, true, 0.5f) }
        }
        assertEquals(context.getString(R.string.export_no_voice), e.message)
    }
}
