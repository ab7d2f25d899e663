/*
 * Collects Bluetooth LE scan hits into a Compose snapshot list, so any UI reading that list
 * recomposes as new devices arrive.
 */
package com.nortatra.soulsync.ui.device

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

class DeviceSheetScanCallback(
    private val context: Context,
    private val devices: SnapshotStateList<FoundDevice>,
) : ScanCallback() {

    // Adds each named device once, keyed by its address.
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // Returns before reading the device name or address, which need the Bluetooth permissions.
        if (!hasBlePermissions(context)) return
        // A device with no name of its own and no advertised name in its scan record is skipped.
        val name = result.device.name ?: result.scanRecord?.deviceName ?: return
        val address = result.device.address ?: return
        if (devices.none { it.address == address }) {
            devices.add(FoundDevice(name, address, result.rssi))
        }
    }
}
