/*
 * Submits a new promo code in the same way as flash-sale creation, so done gets null on success or
 * an error text on failure. On success the create-code dialog is hidden, and the server's message
 * (or a default) becomes a non-error notice. loadPromos then receives the shared list states.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.PromoCodeDto
import id.ralmelin.admin.data.PromoCreateRequest
import id.ralmelin.admin.data.SimpleProductDto
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun createPromo(
    api: RalmelinApi,
    req: PromoCreateRequest,
    done: (String?) -> Unit,
    showCreateCode: MutableState<Boolean>,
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
        val res = api.promoCreate(req)
        if (res.isSuccessful && res.body()?.ok == true) {
            showCreateCode.value = false
            notice.value = res.body()?.message ?: "Kode promo dibuat."
            noticeIsError.value = false
            loadPromos(scope, api, loading, error, promos, flashes, products)
            done(null)
        } else {
            done(extractErrorMessage(res, "Gagal membuat promo"))
        }
    } catch (e: Exception) {
        // Any thrown exception, including a network failure, is handed to done rather than
        // propagating to the caller's coroutine.
        done("Koneksi error: ${e.message}")
    }
}
