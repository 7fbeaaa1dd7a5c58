/*
 * Holds the state of the store settings screen and the two network round trips that fill and save
 * it. load fetches the settings through RalmelinApi and copies the profile, hours and ETA into
 * remembered Compose state. saveStoreSettings reads that same state back, trims it into a
 * SaveStoreSettingsRequest and reports the outcome through notice and noticeIsError. loading and
 * saving flag each request while it runs, and a successful save hands the returned store to
 * onStoreUpdated.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import id.ralmelin.admin.data.DayHoursDto
import id.ralmelin.admin.data.EtaSettingsDto
import id.ralmelin.admin.data.EtaSettingsPayload
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.SaveStoreSettingsRequest
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.StoreProfilePayload
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.launch

@Composable
fun StoreSettingsScreen(
    api: RalmelinApi,
    onBack: () -> Unit,
    onStoreUpdated: (StoreDto) -> Unit,
) {
    // Both load and saveStoreSettings launch on this composition-bound scope, so their state
    // writes happen while the screen is shown.
    val scope  = rememberCoroutineScope()

    var loading   by remember { mutableStateOf(true) }
    var saving    by remember { mutableStateOf(false) }
    // error carries load failures, while notice carries save results and validation messages, so
    // the two never overwrite each other.
    var error     by remember { mutableStateOf<String?>(null) }
    var notice    by remember { mutableStateOf("") }
    var noticeIsError by remember { mutableStateOf(false) }

    // ── Profil toko
    var name          by remember { mutableStateOf("") }
    var description   by remember { mutableStateOf("") }
    // This default applies until a load replaces it, and again whenever the server or the user
    // leaves the color blank.
    var brandColor    by remember { mutableStateOf("#ff6a00") }
    var waNumber      by remember { mutableStateOf("") }
    var locationLabel by remember { mutableStateOf("") }
    var address       by remember { mutableStateOf("") }
    var mapsUrl       by remember { mutableStateOf("") }

    // ── Operasional + struk + ETA
    var hoursEnabled by remember { mutableStateOf(false) }
    var forceClosed  by remember { mutableStateOf(false) }
    var receiptTop    by remember { mutableStateOf("") }
    var receiptBottom by remember { mutableStateOf("") }
    var footerAllowed by remember { mutableStateOf(false) }   // hanya dari server

    // hours and eta are replaced whole from the response; hours goes back unchanged on save, while
    // eta goes back with every field trimmed.
    var hours by remember { mutableStateOf(listOf<DayHoursDto>()) }
    var eta   by remember { mutableStateOf(EtaSettingsDto()) }

    fun load() {
        scope.launch {
            // The old error is cleared first so that a retry does not keep showing a stale
            // message.
            loading = true; error = null
            try {
                val res = api.storeSettings()
                val body = res.body()
                // Success needs a 2xx code, a parsed body and body.ok; a 200 with ok false takes
                // the else branch, and its fallback text carries the code, for example (200).
                if (res.isSuccessful && body != null && body.ok) {
                    val p = body.profile
                    name          = p.name
                    description   = p.description
                    brandColor    = p.brandColor.ifBlank { "#ff6a00" }
                    waNumber      = p.whatsappNumber
                    locationLabel = p.locationLabel
                    address       = p.address
                    mapsUrl       = p.mapsUrl
                    hoursEnabled  = p.hoursEnabled
                    forceClosed   = p.forceClosed
                    receiptTop    = p.receiptTop
                    receiptBottom = p.receiptBottom
                    footerAllowed = p.footerAllowed
                    hours         = body.hours
                    eta           = body.eta
                } else {
                    error = extractErrorMessage(res, "Gagal memuat pengaturan (${res.code()})")
                }
            } catch (e: Exception) {
                // Any thrown exception lands here, and its message is embedded as is.
                error = "Koneksi bermasalah: ${e.message}"
            } finally {
                // The finally block clears loading on every path, including failures.
                loading = false
            }
        }
    }

    // Validates the store name, then sends the profile, hours and ETA settings.
    fun saveStoreSettings() {
        // Validation runs before launching, so a name of only spaces sets the notice at once and
        // sends no request.
        if (name.isBlank()) { notice = "Nama toko wajib diisi."; noticeIsError = true; return }
        scope.launch {
            saving = true; notice = ""
            try {
                // description is the one text field sent untrimmed, and footerAllowed is left out
                // of the payload, so it only ever flows from the server.
                val res = api.saveStoreSettings(
                    SaveStoreSettingsRequest(
                        profile = StoreProfilePayload(
                            name          = name.trim(),
                            description   = description,
                            brandColor    = brandColor.trim().ifBlank { "#ff6a00" },
                            whatsappNumber = waNumber.trim(),
                            locationLabel = locationLabel.trim(),
                            address       = address.trim(),
                            mapsUrl       = mapsUrl.trim(),
                            hoursEnabled  = hoursEnabled,
                            forceClosed   = forceClosed,
                            receiptTop    = receiptTop.trim(),
                            receiptBottom = receiptBottom.trim(),
                        ),
                        hours = hours,
                        eta = EtaSettingsPayload(
                            pickupMinutes   = eta.pickupMinutes.trim(),
                            pickupNote      = eta.pickupNote.trim(),
                            deliverySameDay = eta.deliverySameDay.trim(),
                            deliveryNextDay = eta.deliveryNextDay.trim(),
                            deliveryNote    = eta.deliveryNote.trim(),
                        ),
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
                        notice = body.message.ifBlank { "Pengaturan toko disimpan." }
                        noticeIsError = false
                    }
                    // A 401 is only reached after the success branch fails, and it gets a fixed
                    // session message instead of the server's error text.
                    res.code() == 401 -> {
                        notice = "Sesi login habis. Silakan login ulang."
                        noticeIsError = true
                    }
                    else -> {
                        notice = extractErrorMessage(res, "Gagal menyimpan pengaturan.")
                        noticeIsError = true
                    }
                }
            } catch (e: Exception) {
                notice = "Koneksi bermasalah: ${e.message}"; noticeIsError = true
            } finally {
                saving = false
            }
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
