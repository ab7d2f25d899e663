/*
 * Exercises the share sheet's two exports of one playlist as a PDF, with a shadowed PdfDocument
 * and a queueing test dispatcher. Each button builds the PDF off the main thread and then starts a
 * chooser from the application context, so nextChooser polls for the started intent and unwraps
 * the intent inside it. Without a mail app on the Robolectric device the email path also goes
 * through the chooser, with recipient, subject and body filled in, and shows a note that mail is
 * not set up.
 */
package com.nortatra.soulsync.ui.share

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.Playlist
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.ProfileStore
import com.nortatra.soulsync.export.ShadowPdfDocument
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class])
class ShareSheetTest {
    // A queueing dispatcher, as on a device: the export's work resumes on the main thread, not inline
    // on the worker that finished it.
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun nextChooser(): Intent {
        // The export finishes on another thread, so this waits up to ten seconds for an intent to
        // be started before taking it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT, and the assertions run against
        // that inner intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun thePdfGoesToAppsAndWithoutAMailAppTheEmailGoesThroughTheChooser() {
        val ann = ProfileStore.create("Ann", email = "ann@example.com")
        // A custom playlist named Morning for Ann with one item, 101.
        val id = PlaylistStore.create("Morning", ann, listOf(101), Playlist.Source.CUSTOM)
        // The file provider URI names the file after client, playlist and an Affirmations suffix,
        // with each space encoded as %20.
        val pdf = "content://com.nortatra.soulsync.fileprovider/exports/Ann%20-%20Morning%20-%20Affirmations.pdf"
        compose.setContent { ShareSheet(id) {} }

        compose.onNodeWithText(app.getString(R.string.share_apps_button)).performClick()
        assertEquals(pdf, nextChooser().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        // Once the chooser is started the sheet confirms the send.
        compose.onNodeWithText(app.getString(R.string.share_sent)).assertExists()

        compose.onNodeWithText(app.getString(R.string.share_email_button)).performClick()
        val mail = nextChooser()
        assertEquals(pdf, mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        // The client's stored email is the only recipient, and the playlist name is the subject.
        assertEquals(listOf("ann@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Morning", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Hello Ann,"))
        // The note tells the user that no mail app was found, even though the chooser opened.
        compose.onNodeWithText(app.getString(R.string.share_mail_not_setup)).assertExists()
    }
}
