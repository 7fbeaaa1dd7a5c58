/*
 * Sends table count n to the API; on an ok response it stores the returned data and resets the
 * input to the server's count, otherwise it posts an error notice.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TablesResponse
import id.ralmelin.admin.data.extractErrorMessage

internal suspend fun saveTableCount(
    api: RalmelinApi,
    n: Int,
    busy: MutableState<Boolean>,
    data: MutableState<TablesResponse?>,
    tableCountInput: MutableState<String>,
    notice: MutableState<String?>,
    noticeIsError: MutableState<Boolean>,
) {
    busy.value = true
    try {
        val res = api.tablesUpdate(mapOf("tables" to n))
        val b = res.body()
        if (res.isSuccessful && b != null && b.ok) {
            data.value = b
            // Takes the count from the response rather than n, so the field matches what the
            // server stored.
            tableCountInput.value = b.count.toString()
            notice.value = b.message ?: "Jumlah meja disimpan."
            noticeIsError.value = false
        } else {
            notice.value = extractErrorMessage(res, "Gagal menyimpan jumlah meja")
            noticeIsError.value = true
        }
    } catch (e: Exception) {
        notice.value = "Koneksi error: ${e.message}"
        noticeIsError.value = true
    } finally {
        // Runs after success, failure or an exception, so busy always resets.
        busy.value = false
    }
}
