/*
 * Deletes one flash sale on the server. When the response is both successful and ok, it drops that
 * sale from the flashes list locally instead of reloading every list.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.RalmelinApi

internal suspend fun deleteFlashSale(
    api: RalmelinApi,
    f: FlashSaleDto,
    busy: MutableState<Boolean>,
    flashes: MutableState<List<FlashSaleDto>>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
) {
    // busy is cleared in finally even if promoDelete throws; a connection error shows as a notice.
    busy.value = true
    try {
        val res = api.promoDelete(f.id)
        if (res.isSuccessful && res.body()?.ok == true) {
            // Filtering by id removes every entry with that id and builds a new list, so assigning
            // it to the state triggers recomposition.
            flashes.value = flashes.value.filterNot { it.id == f.id }
            notice.value = "Flash sale ${f.name} dihapus."
            noticeIsError.value = false
        }
    } catch (e: Exception) {
        notice.value = "Koneksi error: ${e.message}"; noticeIsError.value = true
    } finally {
        busy.value = false
    }
}
