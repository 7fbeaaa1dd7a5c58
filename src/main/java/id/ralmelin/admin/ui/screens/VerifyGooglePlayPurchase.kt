/*
 * Sends a Google Play purchase to the server for verification and, on success, replaces the
 * subscription data and forwards any returned store to the caller. busy is held for the call and
 * cleared in finally, and the banner reports the result.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.GooglePlayVerifyRequest
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.SubscriptionResponse
import id.ralmelin.admin.data.extractErrorMessage

internal suspend fun verifyGooglePlayPurchase(
    api: RalmelinApi,
    productId: String,
    purchaseToken: String,
    orderId: String,
    busy: MutableState<Boolean>,
    data: MutableState<SubscriptionResponse?>,
    onStoreUpdated: (StoreDto) -> Unit,
    bannerMsg: MutableState<String>,
    bannerIsError: MutableState<Boolean>,
) {
    busy.value = true
    try {
        val resp = api.subscriptionGooglePlay(
            GooglePlayVerifyRequest(
                productId,
                purchaseToken,
                orderId,
            ),
        )
        val body = resp.body()
        // The ok == true check also smart-casts body to non-null for the lines below.
        if (resp.isSuccessful && body?.ok == true) {
            data.value = body
            // A null store is skipped, so the callback runs only when the server returns one.
            body.store?.let(onStoreUpdated)
            showNotice(bannerMsg, bannerIsError, "Langganan Google Play aktif. Masa aktif toko sudah diperpanjang.")
        } else {
            // Unlike the proof upload, a body message is not consulted here, only
            // extractErrorMessage.
            showNotice(bannerMsg, bannerIsError, extractErrorMessage(resp, "Gagal memverifikasi pembelian Google Play."), true)
        }
    } catch (e: Exception) {
        showNotice(bannerMsg, bannerIsError, "Koneksi error: ${e.message}", true)
    } finally {
        busy.value = false
    }
}
