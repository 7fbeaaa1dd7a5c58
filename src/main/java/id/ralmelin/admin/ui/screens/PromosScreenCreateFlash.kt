/*
 * Submits a new flash sale and reports the result through done: null on success, an error text
 * otherwise. On success it also hides the create dialog, posts a non-error notice, and hands the
 * shared screen states to loadPromos so the lists can be refreshed.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.FlashCreateRequest
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.PromoCodeDto
import id.ralmelin.admin.data.SimpleProductDto
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun createFlash(
    api: RalmelinApi,
    req: FlashCreateRequest,
    done: (String?) -> Unit,
    showCreateFlash: MutableState<Boolean>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    promos: MutableState<List<PromoCodeDto>>,
    flashes: MutableState<List<FlashSaleDto>>,
    products: MutableState<List<SimpleProductDto>>,
) {
    try {
        val res = api.flashCreate(req)
        // Both checks are needed, so a 2xx response whose body lacks ok == true still counts as a
        // failure and keeps the dialog open.
        if (res.isSuccessful && res.body()?.ok == true) {
            showCreateFlash.value = false
            notice.value = res.body()?.message ?: "Flash sale dibuat."
            noticeIsError.value = false
            loadPromos(scope, api, loading, error, promos, flashes, products)
            done(null)
        } else {
            done(extractErrorMessage(res, "Gagal membuat flash sale"))
        }
    } catch (e: Exception) {
        done("Koneksi error: ${e.message}")
    }
}
