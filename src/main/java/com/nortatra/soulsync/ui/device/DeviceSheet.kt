/*
 * Shows a list of nearby Bluetooth LE devices and lets the user pick one, saving its name and
 * address in Prefs as the scanner. On first composition it checks the two BLE permissions and
 * requests them if needed, then asks for Bluetooth to be turned on if it is off, then starts a
 * low-latency scan. Scan results arrive through one remembered ScanCallback and go into a snapshot
 * list keyed by address, which the UI shows sorted by signal strength. The shared scanning flag
 * makes every stop after the first do nothing. Scans stop after a 12-second timer, when the sheet
 * closes, when it leaves composition, or when a device is chosen.
 */
package com.nortatra.soulsync.ui.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.ui.components.SheetHeader
import com.nortatra.soulsync.ui.components.SoulIconBadge
import com.nortatra.soulsync.ui.components.SoulIcons
import com.nortatra.soulsync.ui.components.SoulOutlineButton
import com.nortatra.soulsync.ui.components.soulCard
import com.nortatra.soulsync.ui.theme.Soul
import kotlinx.coroutines.delay

/**
 * The same array feeds both the permission check and the request launcher, so what is checked and
 * what is asked for stay the same.
 */
private val blePermissions: Array<String> =
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/**
 * Returns true only if every entry is granted. One missing permission makes it false, which blocks
 * both starting and stopping the scanner.
 */
internal fun hasBlePermissions(context: Context): Boolean =
    blePermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

@SuppressLint("MissingPermission")
internal fun stopScan(context: Context, adapter: BluetoothAdapter?, scanCallback: ScanCallback, scanning: MutableState<Boolean>) {
    // The timer, dispose, close and choose paths can all reach this, and only the first call while
    // a scan runs does anything.
    if (!scanning.value) return
    // The flag is cleared before the platform call, so the UI shows the scan as stopped even if
    // the call below throws or is skipped.
    scanning.value = false
    try {
        // This is skipped if permissions were revoked or the adapter or scanner is null. Any
        // exception from the platform is ignored.
        if (hasBlePermissions(context)) adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    } catch (_: Exception) {}
}

@SuppressLint("MissingPermission")
@Composable
fun DeviceSheet(onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered for the life of the composition. It is null when the service is not a
    // BluetoothManager or the device has no adapter, which leads to the not-supported notice and
    // no scanning.
    val adapter = remember {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter
    }
    // A snapshot list, so changes made by the callback cause the list below to recompose.
    val devices = remember { mutableStateListOf<FoundDevice>() }
    val scanning = remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }
    // Bumped each time a scan actually starts, so the auto-stop timer restarts per scan.
    var scanRound by remember { mutableStateOf(0) }
    // Read from Prefs once; choose updates both Prefs and these copies so the checkmark moves at
    // once.
    var scannerName by remember { mutableStateOf(Prefs.scannerName) }
    var scannerAddress by remember { mutableStateOf(Prefs.scannerAddress) }

    // Remembered so that startScan and stopScan get the same instance, which the platform needs in
    // order to stop the scan registered with it.
    val scanCallback = remember {
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                // Results without an address are dropped, because the address is the key for
                // deduplication.
                val address = device.address ?: return
                // The device name is used first, then the name advertised in the scan record. A
                // blank name counts as no name, and the row then shows the unknown_device string
                // with hasName false.
                val name = (device.name ?: result.scanRecord?.deviceName)?.takeIf { it.isNotBlank() }
                val entry = FoundDevice(
                    address = address,
                    name = name ?: context.getString(R.string.unknown_device),
                    rssi = result.rssi,
                    hasName = name != null,
                )
                // Example: a first advert with no name adds an "unknown" entry. A later advert
                // named "Band" replaces the whole entry. A later nameless advert only updates rssi
                // and keeps "Band".
                val index = devices.indexOfFirst { it.address == address }
                if (index >= 0) {
                    // Once a name shows up in a later advertisement, keep it.
                    val existing = devices[index]
                    // An entry that already has a name keeps it, even if a later advert carries a
                    // different name; only its rssi is refreshed.
                    devices[index] = if (!existing.hasName && name != null) entry else
                        existing.copy(rssi = result.rssi)
                } else {
                    devices.add(entry)
                }
            }
        }
    }

    fun stopScan() = stopScan(context, adapter, scanCallback, scanning)

    fun startScan() {
        // Returns without changing any state if there is no adapter, a permission is missing, or
        // Bluetooth is off.
        if (adapter == null || !hasBlePermissions(context) || !adapter.isEnabled) return
        // Stopping first keeps the callback from being registered twice, and clearing the list
        // makes a refresh show only fresh results.
        stopScan()
        devices.clear()
        try {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // Null filters mean every advertising device is reported.
            adapter.bluetoothLeScanner?.startScan(null, settings, scanCallback)
            scanning.value = true
            // The flag and the round change only after startScan returned without throwing. A new
            // round cancels the previous 12-second timer and starts a new one.
            scanRound += 1
        } catch (_: Exception) {
            scanning.value = false
        }
    }

    // Asks the system to turn Bluetooth on; scanning starts when the user comes back.
    val enableLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        // The activity result is ignored. startScan checks isEnabled again, so nothing happens if
        // the user declined.
        startScan()
    }

    // Only called once permissions are settled. With no adapter it does nothing.
    fun ensureEnabledAndScan() {
        if (adapter == null) return
        if (adapter.isEnabled) {
            startScan()
        } else {
            try { enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            catch (_: Exception) {}
        }
    }

    // Any refused permission sets the denied notice. An empty result map counts as not denied.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionDenied = result.values.any { !it }
        if (!permissionDenied) ensureEnabledAndScan()
    }

    // Runs once when the sheet first appears.
    LaunchedEffect(Unit) {
        if (hasBlePermissions(context)) ensureEnabledAndScan()
        else permLauncher.launch(blePermissions)
    }

    // Each scan stops on its own after 12 seconds.
    LaunchedEffect(scanRound) {
        // Round 0 means no scan has started yet, so no timer runs.
        if (scanRound > 0) {
            // The delay is cancelled if scanRound changes or the sheet leaves composition, so a
            // stale timer never stops a newer scan.
            delay(12_000)
            stopScan()
        }
    }

    // Stops the scan when the sheet leaves composition, so the callback no longer writes into the
    // list of a sheet that is gone.
    DisposableEffect(Unit) {
        onDispose {
            stopScan()
        }
    }

    // Order matters: stop the scan, save to Prefs, update the local state, then close.
    fun choose(name: String, address: String) {
        stopScan()
        Prefs.scannerName = name
        Prefs.scannerAddress = address
        scannerName = name
        scannerAddress = address
        onClose()
    }

    Column(modifier = Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(bottom = 28.dp)) {
        Box(modifier = Modifier.fillMaxWidth()) {
            SheetHeader(stringResource(R.string.setup_scan), stringResource(R.string.close), {
                stopScan()
                onClose()
            })
            // The denied notice is cleared only when permissions are now granted. Otherwise the
            // request is shown again.
            IconButton(
                onClick = { if (hasBlePermissions(context)) { permissionDenied = false; ensureEnabledAndScan() } else permLauncher.launch(blePermissions) },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
            ) {
                ComposableSingletonsDeviceSheet.refreshIcon()
            }
        }

        Column(modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            // Status card: pulsing icon while a scan runs.
            Row(modifier = Modifier
                .fillMaxWidth()
                .soulCard(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The pulse animates all the time but is applied as alpha only while scanning.
                // Otherwise the icon stays fully opaque.
                val transition = rememberInfiniteTransition(label = "ble")
                val pulse by transition.animateFloat(
                    initialValue = 0.45f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
                    label = "a",
                )
                Box(modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(Soul.plum.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center) {
                    Icon(SoulIcons.bluetoothSearch, contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .alpha(if (scanning.value) pulse else 1f),
                        tint = Soul.plum)
                }
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(if (scanning.value) R.string.ble_searching else R.string.ble_ready),
                        color = Soul.ink, style = Soul.title(15.sp))
                    Text(stringResource(R.string.ble_hint), color = Soul.muted, style = Soul.body(12.sp))
                }
            }

            when {
                // The first matching case wins: no adapter over denial, denial over an empty list.
                // With devices present, nothing is shown here.
                adapter == null -> Notice(stringResource(R.string.bluetooth_not_supported))
                permissionDenied -> Notice(stringResource(R.string.nopermission))
                devices.isEmpty() -> {
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        // The spinner shows only while scanning, so after the timer an empty
                        // result shows just the text.
                        if (scanning.value) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp),
                                color = Soul.plum, strokeWidth = 2.5.dp)
                            Spacer(Modifier.size(10.dp))
                        }
                        Text(stringResource(R.string.ble_none_yet), color = Soul.muted, style = Soul.body(13.sp))
                    }
                }
            }

            // Strongest signal first.
            for (device in devices.sortedByDescending { it.rssi }) {
                // Both address and name must match. A device saved under the unknown_device label
                // that later shows a real name no longer shows as selected.
                val selected = device.address == scannerAddress && device.name == scannerName
                // The displayed name is what gets saved, so a nameless device is stored under the
                // unknown_device text.
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .soulCard(12.dp, 16.dp)
                    .clickable { choose(device.name, device.address) },
                    verticalAlignment = Alignment.CenterVertically) {
                    SoulIconBadge(SoulIcons.sensor, 40.dp, Soul.calm)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(device.name, color = Soul.ink, style = Soul.title(15.sp),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(device.address, color = Soul.faint, style = Soul.body(11.sp), maxLines = 1)
                    }
                    if (selected) {
                        Icon(SoulIcons.checkCircle, contentDescription = null,
                            modifier = Modifier.size(22.dp), tint = Soul.calm)
                    } else {
                        Text(stringResource(R.string.connect), color = Soul.plum, style = Soul.title(13.sp))
                    }
                }
            }

            // Clears the stored scanner by saving "None".
            SoulOutlineButton(stringResource(R.string.device_forget),
                Modifier.padding(top = 6.dp), SoulIcons.wand) { choose("None", "None") }
        }
    }
}

@Composable
private fun Notice(text: String) {
    // Used for the no-adapter and no-permission messages that replace the device list.
    Text(text, color = Soul.glow, modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 18.dp), textAlign = TextAlign.Center, style = Soul.body(13.sp))
}
