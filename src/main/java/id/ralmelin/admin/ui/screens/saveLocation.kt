/*
 * Adds a location from the shared label and type state and reports the result through notice and
 * noticeIsError, with busy set for the whole call.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TablesResponse
import id.ralmelin.admin.data.extractErrorMessage

internal suspend fun saveLocation(
    api: RalmelinApi,
    busy: MutableState<Boolean>,
    newLabel: MutableState<String>,
    newType: MutableState<String>,
    data: MutableState<TablesResponse?>,
    notice: MutableState<String?>,
    noticeIsError: MutableState<Boolean>,
) {
    busy.value = true
    try {
        val res = api.tablesAddLocation(mapOf("label" to newLabel.value.trim(), "type" to newType.value))
        val b = res.body()
        if (res.isSuccessful && b != null && b.ok) {
            data.value = b
            // Clearing the label only on success keeps the typed text for a retry after a failure.
            newLabel.value = ""
            notice.value = b.message ?: "Lokasi ditambahkan."
            noticeIsError.value = false
        } else {
            notice.value = extractErrorMessage(res, "Gagal menambah lokasi")
            noticeIsError.value = true
        }
    } catch (e: Exception) {
        // Network or parsing failures land here and are shown as an error notice.
        notice.value = "Error: ${e.message}"
        noticeIsError.value = true
    } finally {
        busy.value = false
    }
}
