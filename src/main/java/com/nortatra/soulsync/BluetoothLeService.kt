package com.nortatra.soulsync

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Bound service around the scanner's GATT connection. [ScanEngine] binds it, registers itself as
 * the [BleCallback], connects to the stored scanner and hands what the scanner notifies to its
 * [MandalaScanSession]. The scanner serves a serial-style service laid out like the common Nordic
 * UART service: notifications on [DATA_UUID], commands written to [COMMAND_UUID]; the bytes on
 * both are described at the top of MandalaScanSession.kt.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class BluetoothLeService : Service() {

    interface BleCallback {
        fun onConnected()
        fun onDisconnected()
        fun onServicesDiscovered()
        fun onDataAvailable(data: ByteArray?)
    }

    inner class LocalBinder : Binder() {
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    private val binder = LocalBinder()
    private var gatt: BluetoothGatt? = null
    @Volatile private var callback: BleCallback? = null

    @Volatile var isConnected = false
        private set

    private val adapter get() = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Bluetooth is on and the app may connect to devices. */
    val isBluetoothReady: Boolean
        get() = adapter?.isEnabled == true && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED)

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        close()
        return false
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    fun setBleCallback(cb: BleCallback?) {
        callback = cb
    }

    fun connect(address: String): Boolean {
        val device = try {
            adapter?.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            null
        } ?: return false
        close()
        gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        return gatt != null
    }

    fun disconnect() {
        gatt?.disconnect()
    }

    /** Turns on the data characteristic's notifications; the scanner then starts streaming. */
    fun enableNotifications(): Boolean {
        val g = gatt ?: return false
        val data = g.getService(SERVICE_UUID)?.getCharacteristic(DATA_UUID) ?: return false
        if (!g.setCharacteristicNotification(data, true)) return false
        val config = data.getDescriptor(CLIENT_CONFIG_UUID) ?: return false
        config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return g.writeDescriptor(config)
    }

    fun write(data: ByteArray): Boolean {
        val g = gatt ?: return false
        val command = g.getService(SERVICE_UUID)?.getCharacteristic(COMMAND_UUID) ?: return false
        command.value = data
        return g.writeCharacteristic(command)
    }

    private fun close() {
        isConnected = false
        gatt?.close()
        gatt = null
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                isConnected = true
                callback?.onConnected()
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                if (g == gatt) close()
                callback?.onDisconnected()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) callback?.onServicesDiscovered()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            if (ch.uuid == DATA_UUID) callback?.onDataAvailable(value)
        }

        // Before Android 13 the value comes only with the characteristic.
        @Deprecated("Android 12 and older")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            onCharacteristicChanged(g, ch, ch.value ?: return)
        }
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val COMMAND_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val DATA_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
