/*
 * Runs the settings screens with Bluetooth simulated by Robolectric shadows: a sub-page round
 * trip, picking a bonded printer for a test receipt, and printing an order's receipt from its
 * detail page. The printer tests register a shadow device and drain its socket on a background
 * thread. They then assert on the bytes the app wrote, once that thread ends or ten seconds pass.
 */
package id.ralmelin.admin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.ralmelin.admin.data.SessionManager
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

// The Pengaturan menu, the printer pick and a test receipt over Bluetooth.
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes this the outer rule, so the backend is set up before the compose rule launches
     * MainActivity and is torn down after it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openSettings() {
        // Both Bluetooth permissions are granted on the application before login, so the picker
        // and the print calls are not refused for lacking them.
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

    /** Bonds a printer and collects what reaches its socket until the app closes it. */
    private fun bondPrinter(): Pair<Thread, ByteArrayOutputStream> {
        val printer: BluetoothDevice = ShadowBluetoothDevice.newInstance(PRINTER_MAC)
        shadowOf(printer).setName("Thermal 58")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        // The test relies on the app's writes to this device reaching this socket's sink.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val received = ByteArrayOutputStream()
        val sink = shadowOf(socket).outputStreamSink
        // copyTo blocks until the sink's stream ends, and runCatching lets the thread end quietly
        // if reading fails. The thread starts before any print, so no bytes are missed.
        return thread { runCatching { sink.copyTo(received) } } to received
    }

    @Test
    fun picksABondedPrinterAndPrintsATestReceiptToItsSocket() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        openSettings()
        // With no bonded device the picker says so.
        compose.onNodeWithText("Printer Bluetooth").performScrollTo().performClick()
        // No device is bonded yet, because bondPrinter runs only after this empty picker is
        // checked.
        compose.waitForText("Tidak ada perangkat Bluetooth", substring = true)
        compose.onNodeWithText("Tutup").performClick()

        val (reader, received) = bondPrinter()
        compose.onNodeWithText("Printer Bluetooth").performScrollTo().performClick()
        compose.onNodeWithText("Thermal 58").performClick()
        // The name also stands in the picker: wait for the saved printer to reach the settings row.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Belum dipilih").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Tes Cetak").performScrollTo().performClick()
        // join returns after ten seconds even if the stream is still open, and the assertion then
        // runs on whatever bytes arrived.
        reader.join(10_000)
        val text = received.toString(Charsets.UTF_8)
        assertTrue(text, text.contains("Warung Senja") && text.contains("1x Menu Contoh") && text.contains("TOTAL    : Rp"))
        compose.waitForToast("Tes cetak terkirim")
    }

    @Test
    fun printsAnOrdersReceiptFromItsDetail() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val (reader, received) = bondPrinter()
        openSettings()
        // Saves the printer straight into the session under the bonded device's address, skipping
        // the picker. runBlocking holds the test until the save completes.
        runBlocking { SessionManager(compose.activity).savePrinter(PRINTER_MAC, "Thermal 58") }
        compose.placeOrders(Triple("Rina", "081211112222", mapOf("Mie Ayam" to 2)))
        compose.onNodeWithText("Pesanan").performClick()
        compose.waitForText("Rina")
        compose.onNodeWithText("Rina").performClick()
        compose.onNodeWithText("Cetak struk", substring = true).performScrollTo().performClick()
        reader.join(10_000)
        val text = received.toString(Charsets.UTF_8)
        // Two Mie Ayam at Rp 20.000 each give the Rp 40.000 total.
        assertTrue(text, text.contains("Warung Senja") && text.contains("2x Mie Ayam") && text.contains("TOTAL    : Rp 40.000"))
    }

    private companion object {
        const val PRINTER_MAC = "00:11:22:33:44:55"
    }
}
