/*
 * Deletes one custom QR location by its id and, on an ok response, swaps the shared table data for
 * the returned response and posts a success notice.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.CustomQrLocationDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TablesResponse

internal suspend fun removeLocation(
    api: RalmelinApi,
    location: CustomQrLocationDto,
    busy: MutableState<Boolean>,
    data: MutableState<TablesResponse?>,
    notice: MutableState<String?>,
    noticeIsError: MutableState<Boolean>,
) {
    busy.value = true
    try {
        val res = api.tablesRemoveLocation(location.id)
        val b = res.body()
        if (res.isSuccessful && b != null && b.ok) {
            data.value = b
            notice.value = b.message ?: "QR dihapus."
            noticeIsError.value = false
        }
    } finally {
        // Runs even if the call throws, so busy is cleared.
        busy.value = false
    }
}
