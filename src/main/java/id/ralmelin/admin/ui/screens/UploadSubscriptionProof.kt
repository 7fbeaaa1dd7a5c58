/*
 * Reads an image from a content Uri, checks that it is non-empty and at most 2 MB, and uploads it
 * as the multipart payment proof for subscription invoice invId. On success it reloads the
 * subscription with force set. Every outcome is reported through showNotice on the shared banner
 * states. The busy flag spans the whole attempt and is cleared in finally, so early returns also
 * release it. Most of the remaining state parameters are only passed through to loadSubscription.
 */
package id.ralmelin.admin.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.SubInvoiceDto
import id.ralmelin.admin.data.SubscriptionResponse
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadSubscriptionProof(
    context: Context,
    uri: Uri,
    api: RalmelinApi,
    invId: Int,
    busy: MutableState<Boolean>,
    bannerMsg: MutableState<String>,
    bannerIsError: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<SubscriptionResponse?>,
    onStoreUpdated: (StoreDto) -> Unit,
    activeQrisModal: MutableState<SubInvoiceDto?>,
) {
    busy.value = true
    try {
        // openInputStream can return null, which is reported as a read failure. use closes the
        // stream even if readBytes throws.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: run {
                showNotice(bannerMsg, bannerIsError, "Gagal membaca foto bukti.", true)
                return@uploadSubscriptionProof
            }
        if (bytes.isEmpty()) {
            showNotice(bannerMsg, bannerIsError, "Gagal membaca foto bukti.", true)
            return@uploadSubscriptionProof
        }
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes, so a file of exactly that size is still
        // accepted.
        if (bytes.size > 2 * 1024 * 1024) {
            showNotice(bannerMsg, bannerIsError, "Ukuran foto maksimal 2 MB. Pilih atau kecilkan foto terlebih dahulu.", true)
            return@uploadSubscriptionProof
        }
        // The extension is picked by substring: "image/png" gives png, "image/webp" gives webp,
        // and anything else, including the jpeg fallback, gives jpg.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        // If the MIME string cannot be parsed, toMediaTypeOrNull yields null and the part is sent
        // without a content type.
        val part = MultipartBody.Part.createFormData(
            "bukti",
            "bukti.$ext",
            bytes.toRequestBody(mime.toMediaTypeOrNull()),
        )
        val resp = api.subscriptionInvoiceProof(invId, part)
        val body = resp.body()
        // Success needs both an HTTP 2xx status and ok == true in the body.
        if (resp.isSuccessful && body?.ok == true) {
            showNotice(bannerMsg, bannerIsError, body.message ?: "Bukti pembayaran terkirim.")
            loadSubscription(
                scope = scope,
                api = api,
                loading = loading,
                error = error,
                data = data,
                onStoreUpdated = onStoreUpdated,
                activeQrisModal = activeQrisModal,
                bannerMsg = bannerMsg,
                bannerIsError = bannerIsError,
                force = true,
            )
        } else {
            // The server's message is preferred, then extractErrorMessage with the HTTP code as
            // its fallback text.
            showNotice(bannerMsg, bannerIsError, body?.message ?: extractErrorMessage(resp, "Gagal mengunggah bukti (${resp.code()})."), true)
        }
    } catch (e: Exception) {
        showNotice(bannerMsg, bannerIsError, "Gagal mengunggah bukti: ${e.message}", true)
    } finally {
        busy.value = false
    }
}
