package id.ralmelin.admin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

// Jobs 9 and 10: the Pengaturan menu, the printer pick and a test receipt over Bluetooth.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToastShadow::class])
class SettingsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openSettings() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        compose.login()
        compose.waitForText("Warung Senja")
        compose.onNodeWithText("Pengaturan").performClick()
    }

    @Test
    fun menuOpensASubPageAndBackReturns() {
        openSettings()
        compose.onNodeWithText("Laporan").performScrollTo().performClick()
        compose.waitForText("Penjualan Lunas")
        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.waitForText("Tes Cetak")
    }

    @Test
    fun picksABondedPrinterAndPrintsATestReceiptToItsSocket() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        openSettings()
        // With no bonded device the picker says so.
        compose.onNodeWithText("Printer Bluetooth").performScrollTo().performClick()
        compose.waitForText("Tidak ada perangkat Bluetooth", substring = true)
        compose.onNodeWithText("Tutup").performClick()

        val printer: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Thermal 58")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val received = ByteArrayOutputStream()
        val sink = shadowOf(socket).outputStreamSink
        val reader = thread { runCatching { sink.copyTo(received) } }

        compose.onNodeWithText("Printer Bluetooth").performScrollTo().performClick()
        compose.onNodeWithText("Thermal 58").performClick()
        compose.waitForText("Thermal 58")
        compose.onNodeWithText("Tes Cetak").performScrollTo().performClick()
        reader.join(10_000)
        val text = received.toString(Charsets.UTF_8)
        assertTrue(text, text.contains("Warung Senja") && text.contains("1x Menu Contoh") && text.contains("TOTAL    : Rp"))
    }
}
