/*
 * Acts as the cleanup result of a DisposableEffect: when Compose disposes the effect, dispose
 * hands the stored context, possibly null adapter, scan callback and scanning state to stopScan.
 */
package com.nortatra.soulsync.ui.device

import android.bluetooth.BluetoothAdapter
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class DeviceSheetDisposable(
    private val context: Context,
    private val adapter: BluetoothAdapter?,
    private val callback: DeviceSheetScanCallback,
    private val scanning: MutableState<Boolean>,
) : DisposableEffectResult {

    override fun dispose() {
        stopScan(context, adapter, callback, scanning)
    }
}
