/*
 * Sends a test print to the Bluetooth printer at the given address, then shows a short toast
 * reporting success or the failure's message.
 */
package id.ralmelin.admin

import android.content.Context
import android.widget.Toast
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.printer.BluetoothPrinter

internal suspend fun printTestSuspend(
    context: Context,
    mac: String,
    store: StoreDto?,
) {
    val r = BluetoothPrinter.printTest(context, mac, store)
    // If the failure carries no message, the text reads "Gagal: null".
    val msg = if (r.isSuccess) "Tes cetak terkirim" else "Gagal: ${r.exceptionOrNull()?.message}"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
