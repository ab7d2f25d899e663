/*
 * Checks DeviceSheet against a ScannerDevice stub. Bluetooth permissions are granted and the
 * adapter is enabled before the sheet is composed, and then a powered-on scanner is shown by name
 * and address. Tapping the scanner saves it to Prefs and closes the sheet once, and the forget
 * button clears the saved scanner.
 */
package com.nortatra.soulsync.ui.device

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nortatra.soulsync.R
import com.nortatra.soulsync.data.Prefs
import com.nortatra.soulsync.stubs.ScannerDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSheetTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theSheetListsAFoundScannerStoresTheChoiceAndForgetsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Powering on the stub scanner before composing lets the sheet find it as soon as it
        // starts.
        val scanner = ScannerDevice("MS-01", "C0:FF:EE:00:00:01").apply { powerOn(app) }
        // Counts onClose calls; picking a scanner must close the sheet exactly once.
        var closed = 0
        compose.setContent { DeviceSheet(onClose = { closed++ }) }

        compose.onNodeWithText(scanner.address).assertExists()
        compose.onNodeWithText(scanner.name).performClick()
        // The close count is turned into a string so all three values compare in a single list.
        assertEquals(listOf(scanner.name, scanner.address, "1"), listOf(Prefs.scannerName, Prefs.scannerAddress, "$closed"))

        compose.onNodeWithText(app.getString(R.string.device_forget)).performClick()
        // After forgetting, both prefs read back as "None" and hasScanner is false.
        assertEquals(listOf("None", "None"), listOf(Prefs.scannerName, Prefs.scannerAddress))
        assertFalse(Prefs.hasScanner)
    }
}
