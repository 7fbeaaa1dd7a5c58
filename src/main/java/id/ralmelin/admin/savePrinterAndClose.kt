/*
 * Saves the chosen printer to the session, closes the picker by setting its shared state to false,
 * and shows a short toast naming it.
 */
package id.ralmelin.admin

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import id.ralmelin.admin.data.SessionManager

suspend fun savePrinterAndClose(session: SessionManager, mac: String, name: String, ctx: Context, showPrinterPicker: MutableState<Boolean>) {
    session.savePrinter(mac, name)
    showPrinterPicker.value = false
    Toast.makeText(ctx, "Printer $name dipilih", Toast.LENGTH_SHORT).show()
}
