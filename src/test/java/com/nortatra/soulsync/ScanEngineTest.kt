/*
 * Runs a full scan end to end in Robolectric. Bluetooth permissions and the adapter are enabled, a
 * ScannerDevice is powered on and saved as the chosen scanner in Prefs, and BluetoothLeService is
 * registered so the engine's bind succeeds. ScanEngine reports through two callbacks, one for a
 * result id and one for an error. The loop moves the main looper until a result arrives. The test
 * then checks the stored playlist, the engine's flags, the scanner's exit and the drawn graph.
 */
package com.nortatra.soulsync

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.data.PlaylistStore
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.stubs.ScannerDevice
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aScanWithTheScannerThroughTheServiceReachesTheResult() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        val scanner = ScannerDevice("MS-01", "C0:FF:EE:00:00:01").apply { powerOn(app) }
        Prefs.scannerName = scanner.name
        Prefs.scannerAddress = scanner.address
        // The system's side of bindService: it hands out the service's binder.
        val service = Robolectric.buildService(BluetoothLeService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.get().onBind(Intent()))

        var done: Int? = null
        // The error callback throws, so any failure path ends the test with its message. The
        // success callback keeps the playlist id.
        val engine = ScanEngine(app, emptyList(), null, { done = it }, { throw AssertionError(it) })
        val graph = engine.createGraphView(app).apply {
            // Fixed at 400 by 150, so the graph has bounds to plot into and matches the bitmap
            // drawn later.
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))
            layout(0, 0, 400, 150)
        }
        assertFalse(engine.practiceMode)
        engine.start()
        // At most 240 steps of 500 ms, about two minutes of looper time. Once done is set, the
        // remaining iterations do nothing.
        repeat(240) {
            if (done == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(2) // the discovery worker counts on its own thread
            }
        }
        val id = done ?: throw AssertionError("no result")
        assertTrue(PlaylistStore.items(id).isNotEmpty())
        assertEquals(listOf(true, 3), listOf(engine.binaryScanner, engine.coherence))
        assertTrue(scanner.exited)
        // The ECG frames reached the graph, which drew them.
        val bitmap = Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888)
        graph.draw(Canvas(bitmap))
        val pixels = IntArray(400 * 150).also { bitmap.getPixels(it, 0, 400, 0, 0, 400, 150) }
        // More than 400 non-transparent pixels, over one full row's worth, shows a trace was drawn
        // on an otherwise blank view.
        assertTrue(pixels.count { it != 0 } > 400)
        service.destroy()
    }
}
