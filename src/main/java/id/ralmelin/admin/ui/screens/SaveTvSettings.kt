/*
 * Sends the TV menu-screen settings held in the form states to the server and reports the result
 * through the notice states. Only a successful save writes the server's returned config back into
 * the form; failures only set an error notice.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TvUpdateRequest
import id.ralmelin.admin.data.extractErrorMessage

internal suspend fun saveTvSettings(
    api: RalmelinApi,
    sec: Int,
    saving: MutableState<Boolean>,
    mode: MutableState<String>,
    tema: MutableState<String>,
    bentuk: MutableState<String>,
    gaya: MutableState<String>,
    qr: MutableState<Boolean>,
    sembunyiHabis: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>,
    pJam: MutableState<Boolean>,
    pStatus: MutableState<Boolean>,
    pPromo: MutableState<Boolean>,
    wifiNama: MutableState<String>,
    wifiSandi: MutableState<String>,
    pTeks: MutableState<String>,
    detik: MutableState<String>,
    notice: MutableState<String>,
    noticeIsError: MutableState<Boolean>,
) {
    // Set before the request so the UI can show progress; the finally block clears it on every
    // exit, including exceptions.
    saving.value = true
    try {
        // The seconds field is taken from sec, not from detik, which is only passed on to
        // applyConfig. Text fields are trimmed and the id set becomes a list.
        val req = TvUpdateRequest(
            mode = mode.value,
            tema = tema.value,
            bentuk = bentuk.value,
            gaya = gaya.value,
            detik = sec,
            qr = qr.value,
            sembunyiHabis = sembunyiHabis.value,
            ids = selectedIds.value.toList(),
            pJam = pJam.value,
            pStatus = pStatus.value,
            pPromo = pPromo.value,
            wifiNama = wifiNama.value.trim(),
            wifiSandi = wifiSandi.value.trim(),
            pTeks = pTeks.value.trim(),
        )
        val resp = api.tvUpdate(req)
        val body = resp.body()
        // A 2xx reply with a missing body, or with ok false or null, falls to the error branch.
        if (resp.isSuccessful && body?.ok == true) {
            // Sync the form with the configuration the server actually stored
            applyConfig(mode, tema, bentuk, gaya, detik, qr, sembunyiHabis, selectedIds, pJam, pStatus, pPromo, wifiNama, wifiSandi, pTeks, body.config)
            // The fixed text is used only when the server's message is null.
            notice.value = body.message ?: "Pengaturan layar menu disimpan."
            noticeIsError.value = false
        } else {
            notice.value = extractErrorMessage(resp, "Gagal menyimpan pengaturan TV")
            noticeIsError.value = true
        }
    } catch (e: Exception) {
        notice.value = "Koneksi error: ${e.message}"
        noticeIsError.value = true
    } finally {
        saving.value = false
    }
}
