/*
 * Runs AudioMixer.render on tracks registered with Robolectric's ShadowMediaExtractor, whose
 * codecs pass PCM through, so the output file holds the mixed samples themselves. Each source is
 * one constant value, so the output collapses into runs of equal samples. The runs show which
 * voice played, for how long, and at what weight against the music. A second test checks that
 * unreadable music and a cancelling progress callback both throw and leave no output file behind.
 */
package com.nortatra.soulsync.export

import android.content.Context
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Robolectric's extractor hands out the registered samples and its codecs pass bytes through. */
@RunWith(RobolectricTestRunner::class)
class AudioMixerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both tests render to this one path; the second test checks that it was never created.
     */
    private val out = File(context.filesDir, "mix.m4a")

    /** A mono 44.1 kHz source of [frames] samples of [value]. */
    private fun source(name: String, value: Int, frames: Int): AudioSource {
        // The file on disk is empty: the extractor serves the track registered below under this
        // path.
        val file = File(context.filesDir, name).apply { writeText("") }
        // Two bytes per 16-bit sample, in native order, matching how the output is read back.
        val pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.nativeOrder())
        repeat(frames) { pcm.putShort(value.toShort()) }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(file.absolutePath),
            MediaFormat.createAudioFormat("audio/mpeg", 44_100, 1), pcm.array(),
        )
        return AudioSource.FileSource(file)
    }

    @Test
    fun voicesPlayInSequenceOverTheLoopingMusicAtTheBalance() {
        val progress = mutableListOf<Float>()
        AudioMixer.render(
            context, source("music", 1000, 1000),
            listOf(source("a", 2000, 3000), source("b", -2000, 2000)), 0.25f, out,
        ) { progress += it }

        // The output is read as raw native-order shorts, because the pass-through codecs leave the
        // samples unencoded.
        val shorts = ByteBuffer.wrap(out.readBytes()).order(ByteOrder.nativeOrder()).asShortBuffer()
        // Runs of equal samples, as (count, value).
        val runs = mutableListOf<Pair<Int, Int>>()
        while (shorts.hasRemaining()) {
            val s = shorts.get().toInt()
            // Extends the last run on a repeat, otherwise starts a new one: 1750, 1750, −1250
            // becomes (2, 1750), (1, −1250).
            if (runs.lastOrNull()?.second == s) runs[runs.lastIndex] = runs.last().first + 1 to s else runs += 1 to s
        }
        // Stereo: 3000 frames of 0.75 × 2000 + 0.25 × 1000, then 2000 of 0.75 × −2000 + 0.25 × 1000.
        assertEquals(listOf(6000 to 1750, 4000 to -1250), runs)
        // The last progress value reported is exactly 1.
        assertEquals(1f, progress.last())
    }

    @Test
    fun unreadableMusicAndACancelledRenderLeaveNoFile() {
        val voice = source("v", 100, 5000)
        assertThrows(AudioMixer.NoMusicException::class.java) {
            // A path with no registered track makes render throw NoMusicException.
            AudioMixer.render(context, AudioSource.FileSource(File("/nowhere.mp3")), listOf(voice), 0.5f, out) {}
        }
        assertThrows(CancellationException::class.java) {
            // Throwing from the progress callback stops the render, and the same exception reaches
            // the caller.
            AudioMixer.render(context, source("m", 1, 10), listOf(voice), 0.5f, out) { throw CancellationException() }
        }
        // Neither failure leaves a partial file at the output path.
        assertFalse(out.exists())
    }
}
