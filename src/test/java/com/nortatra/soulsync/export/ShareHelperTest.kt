package com.nortatra.soulsync.export

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun sharingStartsAChooserWithAContentUriFromTheFileProvider() {
        val file = File(app.filesDir, "exports/Ann - Morning - Affirmations.pdf")
        file.parentFile!!.mkdirs()
        file.writeText("%PDF")

        assertTrue(ShareHelper.shareToApps(app, listOf(file), "Share playlist"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.nortatra.soulsync.fileprovider/exports/Ann%20-%20Morning%20-%20Affirmations.pdf", uri.toString())
    }
}
