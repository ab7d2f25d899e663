/*
 * Stand-in for the BLE scanner, the outside device the app pairs with and reads during a scan.
 * It plays the device's side under Robolectric's Bluetooth shadows, so a run takes the app's
 * real-device path (DeviceSheet → BluetoothLeService → MandalaScanSession → ScanEngine):
 * it advertises under its name to BLE scans, accepts the GATT connection BluetoothLeService opens,
 * serves the scanner's service (UUIDs in BluetoothLeService) and, once notifications are enabled,
 * streams frames of the protocol written at the top of
 * src/main/java/com/nortatra/soulsync/MandalaScanSession.kt: 'I', then ECG frames of a synthetic
 * heartbeat and one colour a second (red, then blue, then green). The exit command powers it off.
 *
 * It lives on the main looper of a Robolectric test; the test's clock lets it play:
 *   ScannerDevice("MS-01", "C0:FF:EE:00:00:01").powerOn(context)   // Bluetooth must be on
 */
package com.nortatra.soulsync.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.nortatra.soulsync.BluetoothLeService
import com.nortatra.soulsync.MandalaScanSession
import kotlin.math.exp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

class ScannerDevice(val name: String, val address: String) {
    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private val data = BluetoothGattCharacteristic(
        BluetoothLeService.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(data)
        addCharacteristic(BluetoothGattCharacteristic(
            BluetoothLeService.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
        ))
    }
    private var streaming = false
    private var frames = 0
    private var sample = 0

    /** True once the app sent the exit command; the scanner then powered off. */
    var exited = false
        private set

    /** Switches the scanner on: it advertises to running and later BLE scans and takes connections. */
    fun powerOn(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val advert = ScanResult(device, null, -48, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(advert)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert) }
    }

    private fun accept(g: BluetoothGatt) {
        gatt = g
        val link = Shadow.extract<ShadowBluetoothGatt>(g)
        link.addDiscoverableService(service)
        link.allowCharacteristicNotification(data)
        // The link comes up a moment after the app asks for it.
        main.postDelayed({
            link.notifyConnection(address)
            main.postDelayed(::tick, FRAME_MS)
        }, 200)
    }

    private fun tick() {
        val g = gatt ?: return
        val link = Shadow.extract<ShadowBluetoothGatt>(g)
        if (link.isClosed || !link.isConnected) return
        val written = link.latestWrittenBytes
        if (written != null && written.contentEquals(byteArrayOf(MandalaScanSession.EXIT))) {
            exited = true
            link.notifyDisconnection(address)
            return
        }
        if (!streaming && written.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            streaming = true
            send(g, byteArrayOf('I'.code.toByte()))
        }
        if (streaming) {
            send(g, ecgFrame())
            if (++frames % FRAMES_PER_SECOND == 0) send(g, byteArrayOf(colour().code.toByte()))
        }
        main.postDelayed(::tick, FRAME_MS)
    }

    private fun send(g: BluetoothGatt, frame: ByteArray) {
        data.value = frame
        Shadow.extract<ShadowBluetoothGatt>(g).gattCallback.onCharacteristicChanged(g, data, frame)
    }

    /** Red for the first two seconds, blue for the third, green from then on. */
    private fun colour(): Char = when (frames / FRAMES_PER_SECOND) { 0, 1, 2 -> 'R'; 3 -> 'B'; else -> 'G' }

    private fun ecgFrame(): ByteArray {
        val coherence = when (frames / FRAMES_PER_SECOND) { 0 -> 0; 1, 2 -> 1; 3 -> 2; else -> 3 }
        val frame = ByteArray(MandalaScanSession.ECG_HEADER + 2 * PER_FRAME)
        frame[0] = MandalaScanSession.ECG
        frame[1] = frames.toByte()
        frame[2] = coherence.toByte()
        frame[4] = (RATE shr 8).toByte()
        frame[5] = RATE.toByte()
        repeat(PER_FRAME) { k ->
            val v = heartbeat(sample++)
            frame[MandalaScanSession.ECG_HEADER + 2 * k] = (v shr 8).toByte()
            frame[MandalaScanSession.ECG_HEADER + 2 * k + 1] = v.toByte()
        }
        return frame
    }

    /** One lead of a 72 bpm heartbeat: P wave, QRS complex and T wave as Gaussian bumps. */
    private fun heartbeat(n: Int): Int {
        val t = (n.toDouble() / RATE) % BEAT_SECONDS / BEAT_SECONDS
        fun bump(at: Double, width: Double, height: Double) = height * exp(-((t - at) / width).let { it * it })
        return (bump(0.2, 0.04, 120.0) + bump(0.36, 0.012, -120.0) + bump(0.4, 0.015, 1000.0) +
            bump(0.44, 0.012, -220.0) + bump(0.66, 0.06, 260.0)).toInt()
    }

    private companion object {
        const val RATE = 125
        const val PER_FRAME = 5
        const val FRAMES_PER_SECOND = RATE / PER_FRAME
        const val FRAME_MS = 1000L * PER_FRAME / RATE
        const val BEAT_SECONDS = 60.0 / 72
    }
}
