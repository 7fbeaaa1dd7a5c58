/*
 * Builds the admin page that edits the shop's TV menu display. On entry it fetches the TV link,
 * the product groups and the stored config, and applyConfig copies that config into one Compose
 * state per form field. The page then shows a loading box, an error box or the form. Chips,
 * switches, text fields and product rows write straight into those states. The save button parses
 * the seconds and hands all the states to saveTvSettings in a coroutine. Refresh and retry run the
 * same load, which overwrites any edits that were not saved.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TvConfigDto
import id.ralmelin.admin.data.TvProductGroupDto
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.launch

/**
 * These colours are shared at module level, so other files in the module can reuse the TV page's
 * ink, accent and background.
 */
internal val TvInk = Color(0xFF111111)
internal val TvPop = Color(0xFFFF6A00)
internal val TvCanvas = Color(0xFFF6F5F2)

/** Layar Menu: the menu shown on a TV in the shop, its look and the products it shows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TvSettingsScreen(api: RalmelinApi, onBack: () -> Unit) {
    // Every field below is kept with remember and holds only a default until load overwrites it
    // from the server. A fresh composition starts from these defaults and loads again.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val noticeIsError = remember { mutableStateOf(false) }
    val tvUrl = remember { mutableStateOf("") }
    val groups = remember { mutableStateOf<List<TvProductGroupDto>>(emptyList()) }
    val mode = remember { mutableStateOf("sorotan") }
    val tema = remember { mutableStateOf("gelap") }
    val bentuk = remember { mutableStateOf("auto") }
    val gaya = remember { mutableStateOf("penuh") }
    val detik = remember { mutableStateOf("10") }
    val qr = remember { mutableStateOf(true) }
    val sembunyiHabis = remember { mutableStateOf(true) }
    // These are the ids of the products picked for the TV. A set keeps each id at most once,
    // however often a row is toggled.
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val pJam = remember { mutableStateOf(true) }
    val pStatus = remember { mutableStateOf(true) }
    val pPromo = remember { mutableStateOf(true) }
    val wifiNama = remember { mutableStateOf("") }
    val wifiSandi = remember { mutableStateOf("") }
    val pTeks = remember { mutableStateOf("") }

    // Each call starts its own coroutine. It raises loading and clears the old error first, so the
    // when below shows the spinner and not a stale error. The form is filled only if the HTTP call
    // succeeded, the body is non-null and its ok flag is true. Otherwise the message comes from
    // extractErrorMessage, with a fallback that names the status code, for example "(500)". A
    // thrown exception becomes a connection message. In every case, finally drops the loading
    // flag.
    fun load() {
        scope.launch {
            loading.value = true; error.value = null
            try {
                val res = api.tv()
                val b = res.body()
                if (res.isSuccessful && b != null && b.ok) {
                    tvUrl.value = b.tvUrl; groups.value = b.groups
                    applyConfig(mode, tema, bentuk, gaya, detik, qr, sembunyiHabis, selectedIds, pJam, pStatus, pPromo, wifiNama, wifiSandi, pTeks, b.config)
                } else error.value = extractErrorMessage(res, "Gagal memuat layar menu (${res.code()})")
            } catch (e: Exception) { error.value = "Koneksi bermasalah: ${e.message}" }
            finally { loading.value = false }
        }
    }
    // The key is Unit, so this runs load once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(TvCanvas)) {
        AdminSubpageHeader("Layar Menu", "Tampilan menu di TV", onBack = onBack, onRefresh = { load() })
        // Loading is checked first, so an error from an earlier try stays hidden while a retry is
        // running.
        when {
            loading.value -> AdminLoadingBox()
            // The branch is only reached when the error is non-null, which lets the !! pass.
            error.value != null -> AdminErrorBox(error.value!!, onRetry = { load() })
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Dismissing the banner clears the notice text. The save path sets this text and
                // its error flag.
                AdminNoticeBanner(notice.value, noticeIsError.value) { notice.value = "" }
                AdminSectionCard {
                    Text("Link Layar TV", color = TvInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Buka link ini di browser TV.", color = RalmelinColors.Slate500, fontSize = 12.sp)
                    Text(tvUrl.value, color = TvPop, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                }
                AdminSectionCard {
                    // In each pair the first string is the value that is stored and the second is
                    // the chip's label. For example, tapping "Otomatis" stores "auto" in bentuk.
                    TvChoiceRow("Mode", mode, listOf("sorotan" to "Sorotan", "daftar" to "Daftar", "campur" to "Campur"))
                    TvChoiceRow("Tema", tema, listOf("gelap" to "Gelap", "terang" to "Terang"))
                    TvChoiceRow("Bentuk daftar", bentuk, listOf("auto" to "Otomatis", "grid" to "Grid", "list" to "List"))
                    TvChoiceRow("Gaya kartu", gaya, listOf("penuh" to "Penuh", "ringkas" to "Ringkas"))
                    // The seconds stay as raw text while the user types. Whether they parse as a
                    // number is checked only when save is pressed.
                    OutlinedTextField(
                        value = detik.value, onValueChange = { detik.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("Detik per slide (3-60)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    TvSwitchRow("Tampilkan QR pesan", qr)
                    TvSwitchRow("Sembunyikan produk habis", sembunyiHabis)
                }
                AdminSectionCard {
                    Text("Pita Informasi", color = TvInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    TvSwitchRow("Jam", pJam)
                    TvSwitchRow("Status buka", pStatus)
                    TvSwitchRow("Promo", pPromo)
                    OutlinedTextField(value = pTeks.value, onValueChange = { pTeks.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Teks berjalan") })
                    OutlinedTextField(value = wifiNama.value, onValueChange = { wifiNama.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nama Wi-Fi") }, singleLine = true)
                    OutlinedTextField(value = wifiSandi.value, onValueChange = { wifiSandi.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Sandi Wi-Fi") }, singleLine = true)
                }
                AdminSectionCard {
                    Text("Produk Ditampilkan", color = TvInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    // The count is the size of the set, so it changes as soon as a row is toggled.
                    Text("${selectedIds.value.size} produk dipilih", color = RalmelinColors.Slate500, fontSize = 12.sp)
                    groups.value.forEach { g ->
                        Text(g.label, color = TvInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                        // The whole row is toggleable, adding or removing the product's id. For
                        // example, with {3, 5} selected, tapping product 5 leaves {3}.
                        g.items.forEach { p ->
                            Row(Modifier.toggleable(p.id in selectedIds.value) { on ->
                                selectedIds.value = if (on) selectedIds.value + p.id else selectedIds.value - p.id
                            }, verticalAlignment = Alignment.CenterVertically) {
                                // onCheckedChange is null, so the checkbox only shows the state
                                // and the row's toggleable handles the tap. A second handler would
                                // flip the id twice.
                                Checkbox(checked = p.id in selectedIds.value, onCheckedChange = null)
                                Text(p.name, Modifier.weight(1f), color = TvInk, fontSize = 13.sp)
                                Text(formatRp(p.price), color = RalmelinColors.Slate500, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // The text is trimmed and then parsed. " 12 " gives 12, while "" or "12a" gives
                // null, which shows an error notice and sends no request. Only whether the text
                // parses is checked here.
                Button(
                    onClick = {
                        val sec = detik.value.trim().toIntOrNull()
                        if (sec == null) {
                            notice.value = "Detik per slide harus berupa angka."; noticeIsError.value = true
                        } else scope.launch {
                            // saveTvSettings gets the parsed seconds together with every form
                            // state and the saving and notice states.
                            saveTvSettings(api, sec, saving, mode, tema, bentuk, gaya, qr, sembunyiHabis, selectedIds, pJam, pStatus, pPromo, wifiNama, wifiSandi, pTeks, detik, notice, noticeIsError)
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TvInk),
                ) { Text(if (saving.value) "Menyimpan..." else "Simpan Layar Menu") }
            }
        }
    }
}

/**
 * Draws one chip per option. A chip is selected when the state equals its stored value, and a
 * click writes that value. If the state holds a value not in the list, no chip is selected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TvChoiceRow(title: String, state: MutableState<String>, options: List<Pair<String, String>>) {
    Text(title, color = TvInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) -> FilterChip(selected = state.value == value, onClick = { state.value = value }, label = { Text(label) }) }
    }
}

/**
 * The label takes the spare width, so the switch sits at the right edge. Flipping the switch
 * writes the new value straight into the state.
 */
@Composable
private fun TvSwitchRow(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = TvInk, fontSize = 13.sp)
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

/** Copies a stored TV config into the form; the seconds go in as text. */
internal fun applyConfig(mode: MutableState<String>, tema: MutableState<String>, bentuk: MutableState<String>, gaya: MutableState<String>, detik: MutableState<String>, qr: MutableState<Boolean>, sembunyiHabis: MutableState<Boolean>, selectedIds: MutableState<Set<Int>>, pJam: MutableState<Boolean>, pStatus: MutableState<Boolean>, pPromo: MutableState<Boolean>, wifiNama: MutableState<String>, wifiSandi: MutableState<String>, pTeks: MutableState<String>, config: TvConfigDto) {
    mode.value = config.mode; tema.value = config.tema; bentuk.value = config.bentuk; gaya.value = config.gaya
    // The seconds arrive as an Int and go into the text field as its string, for example 10
    // becomes "10".
    detik.value = config.detik.toString()
    qr.value = config.qr; sembunyiHabis.value = config.sembunyiHabis
    // Repeated ids in the stored list collapse into the set, for example [4, 4, 7] becomes {4, 7}.
    selectedIds.value = config.ids.toSet()
    pJam.value = config.pJam; pStatus.value = config.pStatus; pPromo.value = config.pPromo
    wifiNama.value = config.wifiNama; wifiSandi.value = config.wifiSandi; pTeks.value = config.pTeks
}
