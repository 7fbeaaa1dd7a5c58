/*
 * Builds an ESC/POS receipt for an order as bytes and sends it over an RFCOMM socket to a paired
 * printer chosen by MAC address. bondedDevices supplies the (name, mac) pairs to pick from.
 * printOrder checks permission, adapter and enabled state, then writes the bytes that
 * buildEscPosReceipt produces. printTest sends a fixed sample order down the same path. Print
 * failures come back as a Result instead of being thrown, and the object keeps no state beyond the
 * UUID constant.
 */
package id.ralmelin.admin.printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.OrderItemDto
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.formatRp
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Printer struk Bluetooth — ESC/POS klasik lewat SPP (Serial Port Profile).
 *
 * Butuh printer PAIRED di pengaturan Bluetooth HP dulu.
 */
object BluetoothPrinter {

    // SPP UUID (Serial Port Profile) — standar thermal printer klasik
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Before Android S this is always true and no permission is checked; from S onward it needs
     * BLUETOOTH_CONNECT granted.
     */
    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Daftar printer yang sudah di-pair di HP ini: (nama, mac). */
    @SuppressLint("MissingPermission")
    fun bondedDevices(context: Context): List<Pair<String, String>> {
        // Missing permission, no adapter and any exception while reading all give an empty list,
        // so the caller cannot tell "nothing paired" from "could not read".
        if (!hasConnectPermission(context)) return emptyList()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return runCatching {
            // A device with a null name is listed as "Printer"; the address is the MAC string that
            // printOrder expects.
            adapter.bondedDevices?.map { d -> (d.name ?: "Printer") to d.address } ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /** Cetak pesanan ke printer BT. Berat (koneksi socket) — jalankan di IO. */
    @SuppressLint("MissingPermission")
    suspend fun printOrder(
        context: Context,
        mac: String,
        store: StoreDto?,
        order: OrderDto,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Every exception from the checks, the connect and the write becomes Result.failure,
        // carrying the messages below for the caller to show.
        runCatching {
            if (!hasConnectPermission(context)) {
                throw IllegalStateException("Izin Bluetooth belum diberikan")
            }
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: throw IllegalStateException("Bluetooth tidak tersedia")
            if (!adapter.isEnabled) {
                throw IllegalStateException("Bluetooth HP belum dinyalakan")
            }
            // An invalid MAC string makes this throw, which also ends up as a failed Result.
            val device = adapter.getRemoteDevice(mac)
            // Any error from stopping discovery is swallowed by its own runCatching so it cannot
            // abort the print.
            runCatching { adapter.cancelDiscovery() }
            // use closes the socket after the write or on failure, so each print opens and closes
            // its own connection; connect blocks, hence the IO dispatcher.
            device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.run {
                    // The whole receipt is built in memory first and sent in a single write.
                    write(buildEscPosReceipt(store, order))
                    flush()
                }
            }
        }
    }

    /** Cetak struk contoh untuk uji printer. */
    suspend fun printTest(context: Context, mac: String, store: StoreDto?): Result<Unit> {
        // Fields not passed here keep OrderDto's defaults, and those decide whether the discount,
        // fee and cash lines print.
        val dummy = OrderDto(
            code = "TES-001",
            customerName = "Tes Cetak Printer",
            serviceType = "dine_in",
            deliveryLabel = "Makan di tempat",
            paymentMethod = "cash",
            paymentLabel = "Tunai",
            status = "paid",
            statusLabel = "Lunas",
            total = 15_000,
            itemsTotal = 15_000,
            items = listOf(OrderItemDto("Menu Contoh", 1, 15_000, 15_000)),
            createdAt = "Sekarang",
        )
        return printOrder(context, mac, store, dummy)
    }

    // --- Builder ESC/POS ---
    private fun buildEscPosReceipt(store: StoreDto?, order: OrderDto): ByteArray {
        val buf = ByteArrayOutputStream()
        // cmd writes each Int as one raw byte; line appends the text as UTF-8 plus a newline.
        fun cmd(vararg b: Int) = b.forEach { buf.write(it) }
        fun line(s: String) {
            buf.write((s + "\n").toByteArray(Charsets.UTF_8))
        }

        // Sent first so formatting left over from a previous job does not carry into this receipt.
        cmd(0x1B, 0x40)              // ESC @ : init
        cmd(0x1B, 0x61, 0x01)        // center
        cmd(0x1B, 0x45, 0x01)        // bold on
        line(store?.name ?: "RALMELIN")
        cmd(0x1B, 0x45, 0x00)        // bold off
        // Address and phone lines are skipped when null or blank.
        store?.address?.takeIf { it.isNotBlank() }?.let { line(it) }
        store?.phone?.takeIf { it.isNotBlank() }?.let { line("WA: $it") }
        line("--------------------------------")

        cmd(0x1B, 0x61, 0x00)        // left
        line("No     : ${order.displayCode}")
        line("Waktu  : ${order.createdAt}")
        line("Nama   : ${order.customerName}")
        if (order.deliveryLabel.isNotBlank()) line("Layanan: ${order.deliveryLabel}")
        // Example: blank label and method "qris" gives "Bayar  : QRIS (Lunas)" when statusLabel is
        // "Lunas".
        val pay = order.paymentLabel.ifBlank { order.paymentMethod.uppercase() }
        line("Bayar  : $pay (${order.statusLabel})")
        line("--------------------------------")

        // Each item takes three lines, or four when it has a note.
        order.items.forEach { item ->
            line("${item.qty}x ${item.name}")
            if (item.note.isNotBlank()) line("   (${item.note})")
            line("   ${formatRp(item.total)}")
        }
        line("--------------------------------")
        // Subtotal and discount print only for a positive discount; the fee line likewise only for
        // a positive fee.
        if (order.discount > 0) {
            line("Subtotal : ${formatRp(order.itemsTotal)}")
            line("Diskon   : -${formatRp(order.discount)}")
        }
        if (order.deliveryFee > 0) line("Ongkir   : ${formatRp(order.deliveryFee)}")
        cmd(0x1B, 0x45, 0x01)        // bold on
        line("TOTAL    : ${formatRp(order.total)}")
        cmd(0x1B, 0x45, 0x00)        // bold off
        if (order.cashReceived > 0) {
            line("Tunai    : ${formatRp(order.cashReceived)}")
            // Example: cash 20000 and total 15000 gives 5000; cash 10000 gives 0, not a negative
            // amount.
            line("Kembali  : ${formatRp((order.cashReceived - order.total).coerceAtLeast(0))}")
        }
        if (order.notes.isNotBlank()) line("Catatan  : ${order.notes}")
        // The trailing empty lines advance the paper before the cut command at the end.
        line("")
        cmd(0x1B, 0x61, 0x01)        // center
        line("Terima kasih")
        line("")
        line("")
        cmd(0x1D, 0x56, 0x41, 0x10)  // GS V : partial cut + feed
        return buf.toByteArray()
    }
}
