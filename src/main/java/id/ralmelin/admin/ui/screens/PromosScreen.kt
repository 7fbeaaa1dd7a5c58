/*
 * Shows and edits the store's promo codes and flash sales in one scrolling list, with a bottom
 * sheet form for creating each kind. PromosScreen keeps all screen state in remembered
 * MutableState holders and passes them by reference to loadPromos and the other helpers, so the
 * list recomposes when they are written. loadPromos fills promos, flashes and products from one
 * api.promos() call; products feeds only the flash sale form. Toggling or deleting a code goes
 * through promoAction, which patches the list in place instead of reloading it. While a request is
 * in flight, the shared busy flag disables every row's switch and delete button in both sections.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.FlashCreateRequest
import id.ralmelin.admin.data.FlashItemInputReq
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.PromoCodeDto
import id.ralmelin.admin.data.PromoCreateRequest
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.SimpleProductDto
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Colors used across the promo screens: PrInk for titles and the save button, PrPop for accents
 * and selected pills, and PrCanvas for the page and the flash draft rows.
 */
internal val PrInk = Color(0xFF111111)
internal val PrPop = Color(0xFFFF6A00)
internal val PrCanvas = Color(0xFFF6F5F2)

/**
 * Labels are indexed by day number minus one, so day 1 shows DAY_LABELS[0] ("Sen") and day 7 shows
 * the last label; the flash form stores the numbers 1..7, not the labels.
 */
private val DAY_LABELS = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/** Promo: promo codes with their use counts, and flash sales on picked products. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PromosScreen(api: RalmelinApi, onBack: () -> Unit) {
    // Every piece of screen state lives in a remembered MutableState, so it survives recomposition
    // and can be handed by reference to loadPromos and the other helpers.
    val scope = rememberCoroutineScope()
    // loading starts true, so the first frame shows the loading box rather than an empty list
    // before the first fetch returns.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // notice is the text of the banner above the list, and a blank notice hides it; noticeIsError
    // is set true for failures and false for successes and is passed to the banner with it.
    val notice = remember { mutableStateOf("") }
    val noticeIsError = remember { mutableStateOf(false) }
    val promos = remember { mutableStateOf<List<PromoCodeDto>>(emptyList()) }
    val flashes = remember { mutableStateOf<List<FlashSaleDto>>(emptyList()) }
    // products is filled by the same load and is read only by the flash sale form's product
    // picker.
    val products = remember { mutableStateOf<List<SimpleProductDto>>(emptyList()) }
    // These flags open the two bottom sheets; dismissing a sheet sets its flag back to false.
    val showCreateCode = remember { mutableStateOf(false) }
    val showCreateFlash = remember { mutableStateOf(false) }
    // reload serves the first load, the header's refresh and the error box's retry; each call
    // launches a new fetch in scope.
    val reload = { loadPromos(scope, api, loading, error, promos, flashes, products) }
    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Toggle and delete of a promo code: the list changes only when the server says ok.
    fun promoAction(p: PromoCodeDto, delete: Boolean) {
        // The request runs in the composition's scope; busy stays true until the finally block,
        // whether the call succeeded, failed or threw.
        scope.launch {
            busy.value = true
            try {
                // One response path handles both calls, so the delete flag picks the endpoint here
                // and also the local update below.
                val res = if (delete) api.promoDelete(p.id) else api.promoToggle(p.id)
                // Success needs both an HTTP 2xx and ok == true in the body; a 2xx with ok false
                // or with no body falls through to the error branch.
                if (res.isSuccessful && res.body()?.ok == true) {
                    // The list is patched locally rather than reloaded: delete drops the row with
                    // this id, and toggle flips isActive on that row only, so true becomes false.
                    promos.value = if (delete) promos.value.filterNot { it.id == p.id }
                    else promos.value.map { if (it.id == p.id) it.copy(isActive = !it.isActive) else it }
                    // The server's message is shown when present; the local text is used only when
                    // the body has none.
                    notice.value = res.body()?.message ?: if (delete) "Kode ${p.code} dihapus." else "Status kode ${p.code} diubah."
                    noticeIsError.value = false
                } else { notice.value = extractErrorMessage(res, "Gagal mengubah kode promo"); noticeIsError.value = true }
            } catch (e: Exception) { notice.value = "Koneksi error: ${e.message}"; noticeIsError.value = true }
            finally { busy.value = false }
        }
    }

    Column(Modifier.fillMaxSize().background(PrCanvas)) {
        AdminSubpageHeader("Promo", "Kode promo & flash sale", onBack = onBack, onRefresh = reload)
        // Loading is checked before error, and the list shows only when neither applies; after a
        // failed reload the old lists stay in state but are hidden behind the error box.
        when {
            loading.value -> AdminLoadingBox()
            error.value.isNotBlank() -> AdminErrorBox(error.value, onRetry = reload)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The banner is the first list item, so it scrolls with the content; dismissing it
                // clears the text, which removes the item.
                if (notice.value.isNotBlank()) item { AdminNoticeBanner(notice.value, noticeIsError.value) { notice.value = "" } }
                item { PromoSectionTitle("Kode Promo", "Buat Kode") { showCreateCode.value = true } }
                val promoList = promos.value
                // Keys are prefixed "promo-" and "flash-", so a promo and a flash sale that share
                // an id still get distinct keys in the shared LazyColumn.
                val promoKey = PromosScreenItemKey({ "promo-${(it as PromoCodeDto).id}" }, promoList)
                // Rows are addressed by index into the captured promoList snapshot, so the key,
                // contentType and content all read the same list during this pass.
                items(promoList.size, key = { promoKey.invoke(it)!! }, contentType = PromosScreenItemContentType(PromosScreenItemDefaultContentType, promoList)) { i ->
                    val p = promoList[i]
                    AdminSectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${p.name} · ${p.code}", color = PrInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                // Percent codes read as "Diskon <value>%", plus " maks
                                // <formatRp(maxDiscount)>" when a cap is set; any other
                                // discountType reads as "Potongan <formatRp(value)>". For example,
                                // percent with value 10 and maxDiscount 20000 gives "Diskon 10%
                                // maks " followed by formatRp(20000).
                                val amount = if (p.discountType == "percent") "Diskon ${p.value}%" + (p.maxDiscount?.let { " maks ${formatRp(it)}" } ?: "") else "Potongan ${formatRp(p.value)}"
                                // The minimum spend is appended only when minSpend is above zero,
                                // so a value of 0 shows no minimum.
                                InfoLine(amount + if (p.minSpend > 0) " · min. belanja ${formatRp(p.minSpend)}" else "")
                                // Each quota part is added only when it is set: usedCount 3,
                                // quotaTotal 100 and quotaPerPhone 1 give "Dipakai 3x dari 100 · 1
                                // per HP", and with both quotas null the line is just "Dipakai
                                // 3x".
                                InfoLine("Dipakai ${p.usedCount}x" + (p.quotaTotal?.let { " dari $it" } ?: "") + (p.quotaPerPhone?.let { " · $it per HP" } ?: ""))
                                // Shown when either bound exists; a missing bound prints "...", so
                                // with only endsAt set the line reads "Berlaku ... s/d <endsAt>".
                                if (p.startsAt != null || p.endsAt != null) InfoLine("Berlaku ${p.startsAt ?: "..."} s/d ${p.endsAt ?: "..."}")
                            }
                            // The switch ignores the new checked value and always sends a toggle.
                            // It moves only after promoAction updates promos on success, so a
                            // failed toggle leaves it where it was.
                            Switch(checked = p.isActive, onCheckedChange = { promoAction(p, false) }, enabled = !busy.value,
                                modifier = Modifier.semantics { contentDescription = "Aktif ${p.code}" })
                            // Deletes through promoAction; the row leaves the list only after the
                            // server confirms.
                            IconButton(onClick = { promoAction(p, true) }, enabled = !busy.value) { Icon(Icons.Outlined.Delete, "Hapus ${p.code}", tint = RalmelinColors.Red600) }
                        }
                    }
                }
                item { PromoSectionTitle("Flash Sale", "Buat Flash Sale") { showCreateFlash.value = true } }
                val flashList = flashes.value
                val flashKey = PromosScreenItemKey({ "flash-${(it as FlashSaleDto).id}" }, flashList)
                items(flashList.size, key = { flashKey.invoke(it)!! }, contentType = PromosScreenItemContentType(PromosScreenItemDefaultContentType, flashList)) { i ->
                    val f = flashList[i]
                    AdminSectionCard {
                        Row(verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(f.name, color = PrInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                                // Day numbers map to labels through index it - 1, with "?" for
                                // anything outside 1..7: days [1, 3] with times 08:00 and 10:00
                                // give "Sen, Rab · 08:00-10:00".
                                InfoLine(f.days.joinToString(", ") { DAY_LABELS.getOrElse(it - 1) { "?" } } + " · ${f.timeStart}-${f.timeEnd}")
                                if (f.dateFrom != null || f.dateTo != null) InfoLine("Tanggal ${f.dateFrom ?: "..."} s/d ${f.dateTo ?: "..."}")
                                // Each product in the sale gets one line; the sold count appears
                                // only for items with a quota, so sold 4 and quota 10 add " ·
                                // terjual 4/10".
                                f.items.forEach {
                                    InfoLine("${it.productName}: ${formatRp(it.promoPrice)} (normal ${formatRp(it.normalPrice)})" + (it.quota?.let { q -> " · terjual ${it.sold}/$q" } ?: ""))
                                }
                            }
                            // The flash delete receives the same busy and notice states as
                            // promoAction, plus flashes, and its button is disabled while busy.
                            IconButton(onClick = PromosScreenDeleteFlashSaleAction(scope, api, f, busy, flashes, notice, noticeIsError), enabled = !busy.value) {
                                Icon(Icons.Outlined.Delete, "Hapus ${f.name}", tint = RalmelinColors.Red600)
                            }
                        }
                    }
                }
            }
        }
    }

    // The form fields are remembered inside this if block, so closing the sheet drops them and
    // reopening it starts from empty fields.
    if (showCreateCode.value) {
        val name = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        // type holds "percent" or "nominal"; the row display treats any value other than "percent"
        // as a fixed cut.
        val type = remember { mutableStateOf("percent") }
        val value = remember { mutableStateOf("") }
        val maxDiscount = remember { mutableStateOf("") }
        val minSpend = remember { mutableStateOf("") }
        val quotaTotal = remember { mutableStateOf("") }
        val quotaPerPhone = remember { mutableStateOf("") }
        val startsAt = remember { mutableStateOf("") }
        val endsAt = remember { mutableStateOf("") }
        val saving = remember { mutableStateOf(false) }
        val formErr = remember { mutableStateOf<String?>(null) }
        PromoSheet("Buat Kode Promo", formErr, showCreateCode) {
            PromoField("Nama promo", name)
            // Codes are upper-cased as they are typed, so "hemat10" is held and sent as "HEMAT10".
            OutlinedTextField(value = code.value, onValueChange = { code.value = it.uppercase() },
                modifier = Modifier.fillMaxWidth(), label = { Text("Kode") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CompactPill("Persen", type.value == "percent", PrPop) { type.value = "percent" }
                CompactPill("Nominal", type.value == "nominal", PrPop) { type.value = "nominal" }
            }
            PromoField(if (type.value == "percent") "Nilai diskon (%)" else "Nilai diskon (Rp)", value, digits = true)
            // The cap field is shown only for percent. Text typed into it stays in state after
            // switching to nominal, but it is dropped when the request is built.
            if (type.value == "percent") PromoField("Maks. diskon (Rp)", maxDiscount, digits = true)
            PromoField("Minimal belanja (Rp)", minSpend, digits = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PromoField("Kuota total", quotaTotal, digits = true, modifier = Modifier.weight(1f))
                PromoField("Kuota per HP", quotaPerPhone, digits = true, modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PromoField("Mulai (yyyy-MM-dd)", startsAt, modifier = Modifier.weight(1f))
                PromoField("Selesai (yyyy-MM-dd)", endsAt, modifier = Modifier.weight(1f))
            }
            PromoSaveButton("Simpan Kode", saving) {
                // Numbers are parsed at save time. The digit-only fields yield null only when they
                // are empty or too large for Long or Int, and that null goes into the request
                // rather than zero.
                val req = PromoCreateRequest(
                    name = name.value.trim(), code = code.value.trim(), discountType = type.value,
                    value = value.value.toLongOrNull(),
                    maxDiscount = if (type.value == "percent") maxDiscount.value.toLongOrNull() else null,
                    minSpend = minSpend.value.toLongOrNull(),
                    quotaTotal = quotaTotal.value.toIntOrNull(), quotaPerPhone = quotaPerPhone.value.toIntOrNull(),
                    startsAt = startsAt.value.trim().ifBlank { null }, endsAt = endsAt.value.trim().ifBlank { null },
                )
                // saving disables the button and the previous form error is cleared before the
                // request. createPromo gets a callback that re-enables the button and shows the
                // message, along with the sheet flag, the notice and the load states.
                scope.launch {
                    saving.value = true; formErr.value = null
                    createPromo(api, req, { err -> saving.value = false; formErr.value = err }, showCreateCode, notice, noticeIsError, scope, loading, error, promos, flashes, products)
                }
            }
        }
    }

    // The form state is scoped to each opening, as in the promo sheet; a new flash sale starts
    // with all seven days selected and the whole-day range 00:00 to 23:59.
    if (showCreateFlash.value) {
        val name = remember { mutableStateOf("") }
        val days = remember { mutableStateOf((1..7).toSet()) }
        val timeStart = remember { mutableStateOf("00:00") }
        val timeEnd = remember { mutableStateOf("23:59") }
        val dateFrom = remember { mutableStateOf("") }
        val dateTo = remember { mutableStateOf("") }
        val selectedRows = remember { mutableStateOf<List<FlashDraftRow>>(emptyList()) }
        val saving = remember { mutableStateOf(false) }
        val formErr = remember { mutableStateOf<String?>(null) }
        PromoSheet("Buat Flash Sale", formErr, showCreateFlash) {
            PromoField("Nama flash sale", name)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pill toggles day number i + 1 in the set, so tapping "Rab" (index 2) adds
                // or removes 3.
                DAY_LABELS.forEachIndexed { i, lbl ->
                    CompactPill(lbl, (i + 1) in days.value, PrPop) { days.value = if ((i + 1) in days.value) days.value - (i + 1) else days.value + (i + 1) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PromoField("Jam mulai", timeStart, modifier = Modifier.weight(1f))
                PromoField("Jam selesai", timeEnd, modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PromoField("Dari (yyyy-MM-dd)", dateFrom, modifier = Modifier.weight(1f))
                PromoField("Sampai (yyyy-MM-dd)", dateTo, modifier = Modifier.weight(1f))
            }
            Text("Produk", color = PrInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Products that already have a row are filtered out, so this picker offers each
                // product only once; tapping one appends a row with an empty price and quota.
                products.value.filter { p -> selectedRows.value.none { it.product.id == p.id } }.forEach { p ->
                    CompactPill("+ ${p.name}", false, PrPop) { selectedRows.value = selectedRows.value + FlashDraftRow(p, "", "") }
                }
            }
            // Each draft row is given its index and the selectedRows state; FlashDraftRowContent
            // returns a composable that is invoked at once inside the Surface.
            selectedRows.value.forEachIndexed { idx, row ->
                Surface(shape = RoundedCornerShape(14.dp), color = PrCanvas) { FlashDraftRowContent(row, idx, selectedRows)() }
            }
            PromoSaveButton("Simpan Flash Sale", saving) {
                val req = FlashCreateRequest(
                    name = name.value.trim(), days = days.value.sorted(),
                    timeStart = timeStart.value.trim(), timeEnd = timeEnd.value.trim(),
                    dateFrom = dateFrom.value.trim().ifBlank { null }, dateTo = dateTo.value.trim().ifBlank { null },
                    items = selectedRows.value.map { FlashItemInputReq(it.product.id, it.price.toLongOrNull() ?: 0, it.quota.toIntOrNull()) },
                )
                // Follows the same save sequence as the promo form, using createFlash and
                // showCreateFlash instead.
                scope.launch {
                    saving.value = true; formErr.value = null
                    createFlash(api, req, { err -> saving.value = false; formErr.value = err }, showCreateFlash, notice, noticeIsError, scope, loading, error, promos, flashes, products)
                }
            }
        }
    }
}

/**
 * A title row with a text action on the right; the weight on the title pushes the button to the
 * end of the row.
 */
@Composable
private fun PromoSectionTitle(title: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = PrInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        TextButton(onClick = onAction) { Text(action, color = PrPop, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Wraps a form in a bottom sheet that opens fully expanded. Dismissing it clears the show flag,
 * which removes the caller's form along with its remembered fields.
 */
@Composable
private fun PromoSheet(title: String, formErr: MutableState<String?>, show: MutableState<Boolean>, content: @Composable () -> Unit) {
    ModalBottomSheet(onDismissRequest = { show.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        // The column scrolls so that long forms stay reachable inside the sheet.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = PrInk, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            // The form error banner sits above the fields and is cleared by its own dismiss; each
            // save also clears it before sending.
            AdminNoticeBanner(formErr.value, true) { formErr.value = null }
            content()
        }
    }
}

/**
 * A single-line field bound to a MutableState. With digits on, it keeps only digit characters and
 * asks for the number keyboard, so typing "1.500" stores "1500" and a pasted "-5" stores "5".
 */
@Composable
private fun PromoField(label: String, state: MutableState<String>, digits: Boolean = false, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = if (digits) it.filter { c -> c.isDigit() } else it },
        modifier = modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = if (digits) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}

/**
 * A full-width save button that is disabled while saving and shows "Menyimpan..." in place of its
 * label.
 */
@Composable
private fun PromoSaveButton(label: String, saving: MutableState<Boolean>, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = !saving.value, modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(999.dp), colors = ButtonDefaults.buttonColors(containerColor = PrInk),
    ) { Text(if (saving.value) "Menyimpan..." else label) }
}

/** Loads the promo codes, flash sales and the products a flash sale can pick from. */
internal fun loadPromos(scope: CoroutineScope, api: RalmelinApi, loading: MutableState<Boolean>, error: MutableState<String>, promos: MutableState<List<PromoCodeDto>>, flashes: MutableState<List<FlashSaleDto>>, products: MutableState<List<SimpleProductDto>>) {
    // Sets loading and clears the error first, so a retry from the error box shows the loading box
    // again.
    scope.launch {
        loading.value = true; error.value = ""
        try {
            val res = api.promos()
            val b = res.body()
            // All three lists are replaced together and only on success; on failure they keep
            // their previous values.
            if (res.isSuccessful && b != null && b.ok) {
                promos.value = b.promos; flashes.value = b.flashes; products.value = b.products
            } else error.value = extractErrorMessage(res, "Gagal memuat promo (${res.code()})")
        } catch (e: Exception) { error.value = "Koneksi bermasalah: ${e.message}" }
        finally { loading.value = false }
    }
}
