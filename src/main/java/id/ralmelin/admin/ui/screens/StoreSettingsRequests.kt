/*
 * The two network round trips that fill and save the store settings screen's state. loadStoreSettings fetches
 * the settings through RalmelinApi and copies the profile, hours and ETA into the screen's
 * remembered Compose state. saveSettings reads that same state back, trims it into a
 * StoreSettingsUpdateRequest and reports the outcome through notice and noticeIsError. loading and
 * saving flag each request while it runs, and a successful save hands the returned store to
 * onStoreUpdated.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import id.ralmelin.admin.data.DayHoursDto
import id.ralmelin.admin.data.EtaSettingsDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.StoreSettingsUpdateRequest
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loadStoreSettings(
    scope: CoroutineScope,
    api: RalmelinApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    description: MutableState<String>,
    brandColor: MutableState<String>,
    waNumber: MutableState<String>,
    locationLabel: MutableState<String>,
    address: MutableState<String>,
    mapsUrl: MutableState<String>,
    hoursEnabled: MutableState<Boolean>,
    forceClosed: MutableState<Boolean>,
    receiptTop: MutableState<String>,
    receiptBottom: MutableState<String>,
    footerAllowed: MutableState<Boolean>,
    hours: MutableState<List<DayHoursDto>>,
    eta: MutableState<EtaSettingsDto>,
) {
    scope.launch {
        // The old error is cleared first so that a retry does not keep showing a stale
        // message.
        loading.value = true; error.value = null
        try {
            val res = api.storeSettings()
            val body = res.body()
            // Success needs a 2xx code, a parsed body and body.ok; a 200 with ok false takes
            // the else branch, and its fallback text carries the code, for example (200).
            if (res.isSuccessful && body != null && body.ok) {
                val p = body.profile
                name.value          = p.name
                description.value   = p.description
                brandColor.value    = p.brandColor.ifBlank { "#ff6a00" }
                waNumber.value      = p.whatsappNumber
                locationLabel.value = p.locationLabel
                address.value       = p.address
                mapsUrl.value       = p.mapsUrl
                hoursEnabled.value  = p.hoursEnabled
                forceClosed.value   = p.forceClosed
                receiptTop.value    = p.receiptTop
                receiptBottom.value = p.receiptBottom
                footerAllowed.value = p.footerAllowed
                hours.value         = body.hours
                eta.value           = body.eta
            } else {
                error.value = extractErrorMessage(res, "Gagal memuat pengaturan (${res.code()})")
            }
        } catch (e: Exception) {
            // Any thrown exception lands here, and its message is embedded as is.
            error.value = "Koneksi bermasalah: ${e.message}"
        } finally {
            // The finally block clears loading on every path, including failures.
            loading.value = false
        }
    }
}

// Validates the store name, then sends the profile, hours and ETA settings.
internal fun saveSettings(
    scope: CoroutineScope,
    name: MutableState<String>,
    notice: MutableState<String?>,
    noticeIsError: MutableState<Boolean>,
    api: RalmelinApi,
    onStoreUpdated: (StoreDto) -> Unit,
    saving: MutableState<Boolean>,
    description: MutableState<String>,
    brandColor: MutableState<String>,
    waNumber: MutableState<String>,
    locationLabel: MutableState<String>,
    address: MutableState<String>,
    mapsUrl: MutableState<String>,
    hoursEnabled: MutableState<Boolean>,
    forceClosed: MutableState<Boolean>,
    receiptTop: MutableState<String>,
    receiptBottom: MutableState<String>,
    hours: MutableState<List<DayHoursDto>>,
    eta: MutableState<EtaSettingsDto>,
) {
    // Validation runs before launching, so a name of only spaces sets the notice at once and
    // sends no request.
    if (name.value.isBlank()) { notice.value = "Nama toko wajib diisi."; noticeIsError.value = true; return }
    scope.launch {
        saving.value = true; notice.value = null
        try {
            // description is the one text field sent untrimmed, and footerAllowed is left out
            // of the payload, so it only ever flows from the server.
            val res = api.storeSettingsUpdate(
                StoreSettingsUpdateRequest(
                    name          = name.value.trim(),
                    description   = description.value,
                    brandColor    = brandColor.value.trim().ifBlank { "#ff6a00" },
                    whatsappNumber = waNumber.value.trim(),
                    locationLabel = locationLabel.value.trim(),
                    address       = address.value.trim(),
                    mapsUrl       = mapsUrl.value.trim(),
                    hoursEnabled  = hoursEnabled.value,
                    forceClosed   = forceClosed.value,
                    receiptTop    = receiptTop.value.trim(),
                    receiptBottom = receiptBottom.value.trim(),
                    hours = hours.value,
                    eta = eta.value,
                )
            )
            val body = res.body()
            when {
                res.isSuccessful && body != null && body.ok -> {
                    // store is optional in the response; the callback fires only when it is
                    // present, but the success notice is set either way.
                    body.store?.let { updated ->
                        onStoreUpdated(updated)
                    }
                    notice.value = body.message?.takeIf { it.isNotBlank() } ?: "Pengaturan toko disimpan."
                    noticeIsError.value = false
                }
                // A 401 is only reached after the success branch fails, and it gets a fixed
                // session message instead of the server's error text.
                res.code() == 401 -> {
                    notice.value = "Sesi login habis. Silakan login ulang."
                    noticeIsError.value = true
                }
                else -> {
                    notice.value = extractErrorMessage(res, "Gagal menyimpan pengaturan.")
                    noticeIsError.value = true
                }
            }
        } catch (e: Exception) {
            notice.value = "Koneksi bermasalah: ${e.message}"; noticeIsError.value = true
        } finally {
            saving.value = false
        }
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────────────

fun parseHexColor(hex: String, fallback: Color): Color = try {
    // parseColor accepts a leading # with six or eight hex digits; a six-digit value such as
    // #ff6a00 comes back fully opaque.
    Color(android.graphics.Color.parseColor(hex.trim()))
} catch (_: Exception) {
    // Any parse failure returns the fallback, for example "ff6a00" without its leading #.
    fallback
}
