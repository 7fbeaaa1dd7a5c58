/*
 * Lists customers from the API with a search box, and opens a bottom sheet with one customer's
 * contact details, statistics, internal note and order history. load() fills the list state that
 * the when-block turns into a loading, error, empty or list view. Tapping a card calls openDetail,
 * which sets detailCustomer at once so the sheet can open with the card's data, then swaps in the
 * server copy and its orders. The sheet exists only while detailCustomer is non-null, and that
 * same value is checked to drop replies meant for a sheet that has since closed or changed. Saving
 * a note posts it and patches both the list entry and the open sheet.
 */
package id.ralmelin.admin.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.CustomerDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.launch

// ============================================================
// PELANGGAN
// ============================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomersScreen(api: RalmelinApi, onBack: () -> Unit) {
    // The context is captured here so coroutines can show Toasts, and the WA button can start an
    // activity, after the composable has returned.
    val ctx = LocalContext.current
    // Work launched on this scope is cancelled when the screen leaves composition. That covers the
    // list load, the detail fetch and the note save.
    val scope = rememberCoroutineScope()
    // Starts as true, so the first frame shows the loading box rather than the empty-state message
    // before the LaunchedEffect's first load has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    // Taken from body.total rather than from the list size. It keeps its last value when a later
    // load fails.
    var total by remember { mutableStateOf(0) }
    // Held as a state object, not a delegated var, so writes and reads go through .value. The note
    // save rewrites it with map to update one card.
    val customers = remember { mutableStateOf<List<CustomerDto>>(emptyList()) }

    // Detail sheet
    var detailCustomer by remember { mutableStateOf<CustomerDto?>(null) }
    var detailOrders by remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    var detailLoading by remember { mutableStateOf(false) }
    // The editable copy of the note. openDetail seeds it from the card, then from the server copy,
    // so anything typed before the detail reply arrives is replaced.
    var noteDraft by remember { mutableStateOf("") }
    var savingNote by remember { mutableStateOf(false) }

    // The default argument reads search at call time, so the header refresh, the IME search action
    // and the button all use whatever is typed now. The query is trimmed before it is sent, so "
    // ani " searches "ani".
    fun load(query: String = search) {
        scope.launch {
            // Clearing error here lets the when-block fall through to the loading box instead of
            // keeping a stale error on screen during a retry.
            loading = true; error = null
            try {
                val res = api.customers(query.trim())
                val body = res.body()
                // Both the HTTP status and body.ok must hold. A 200 with ok=false or a null body
                // takes the else branch, whose fallback text carries the status code, e.g.
                // "(500)".
                if (res.isSuccessful && body?.ok == true) {
                    total = body.total
                    customers.value = body.customers
                } else error = extractErrorMessage(res, "Gagal memuat pelanggan (${res.code()})")
            } catch (e: Exception) { error = "Koneksi bermasalah: ${e.message}" }
            finally { loading = false }
        }
    }
    // The Unit key runs this once each time the screen enters composition. It passes "" explicitly
    // so the first load is unfiltered.
    LaunchedEffect(Unit) { load("") }

    // The fields are reset before the request so the sheet never shows the previous customer's
    // orders or note. detailLoading shows the spinner in the history section.
    fun openDetail(c: CustomerDto) {
        detailCustomer = c; noteDraft = c.note; detailOrders = emptyList(); detailLoading = true
        scope.launch {
            try {
                // Failures only show a Toast, and the sheet keeps the card's data. The finally
                // block clears detailLoading only if the sheet still shows c, so an older request
                // finishing late cannot end a newer openDetail's spinner.
                val res = api.customerShow(c.id)
                val body = res.body()
                // A reply for a sheet that was closed, or moved to another customer, is dropped.
                if (detailCustomer?.id != c.id) return@launch
                if (res.isSuccessful && body?.ok == true) {
                    // The server copy replaces the card copy only when it is present. Orders are
                    // taken from the body either way.
                    body.customer?.let { detailCustomer = it; noteDraft = it.note }
                    detailOrders = body.orders
                } else Toast.makeText(ctx, extractErrorMessage(res, "Gagal memuat riwayat"), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(ctx, "Koneksi error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally { if (detailCustomer?.id == c.id) detailLoading = false }
        }
    }

    Column(Modifier.fillMaxSize().background(RalmelinColors.BgPage)) {
        // The subtitle shows the server-reported total. The refresh callback reloads with the
        // current search text.
        AdminSubpageHeader("Pelanggan", "$total pelanggan tercatat", onBack, { load() })

        // Search
        Surface(color = Color.White, border = BorderStroke(1.dp, RalmelinColors.Border)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typing only updates search. A fetch happens on the keyboard's search action, on
                // the button, or on the clear icon, which resets the text and reloads with "".
                OutlinedTextField(
                    value = search, onValueChange = { search = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text("Cari nama atau HP") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = { if (search.isNotEmpty()) IconButton(onClick = { search = ""; load("") }) { Icon(Icons.Filled.Clear, null) } },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { load() }),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                Button(onClick = { load() }, modifier = Modifier.height(52.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = RalmelinColors.Slate900)) {
                    Icon(Icons.Filled.Search, null)
                }
            }
        }

        when {
            // The branch order matters. While loading, the old list is hidden, an error hides any
            // list, and the empty state appears only after a successful load returned nothing,
            // whether or not a search was active.
            loading -> AdminLoadingBox()
            error != null -> AdminErrorBox(error!!) { load() }
            customers.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.PeopleOutline, null, modifier = Modifier.size(48.dp), tint = RalmelinColors.Slate300)
                    Spacer(Modifier.height(8.dp))
                    Text("Belum ada data pelanggan", fontWeight = FontWeight.Bold, color = RalmelinColors.Slate700)
                    Text("Pelanggan otomatis tercatat saat ada pesanan masuk.", fontSize = 12.sp, color = RalmelinColors.Slate500)
                }
            }
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by customer id so rows keep their identity across reloads and
                // note updates. LazyColumn requires these keys to be unique within the list.
                items(customers.value, key = { it.id }) { c ->
                    Surface(onClick = { openDetail(c) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                        color = Color.White, border = BorderStroke(1.dp, RalmelinColors.Border)) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(44.dp).background(RalmelinColors.Slate100, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                                Icon(Icons.Outlined.Person, null, tint = RalmelinColors.Slate500)
                            }
                            Column(Modifier.weight(1f)) {
                                Text(c.name, fontWeight = FontWeight.ExtraBold, color = RalmelinColors.Slate900, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Falls back to the raw phone when the formatted one is blank. The
                                // same fallback is used in the sheet header and its contact box.
                                Text(c.prettyPhone.ifBlank { c.phone }, fontSize = 11.sp, color = RalmelinColors.Slate500)
                                Spacer(Modifier.height(4.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Surface(shape = RoundedCornerShape(50), color = RalmelinColors.Violet.copy(alpha = 0.15f)) {
                                        Text("${c.fmtNum(c.ordersCount)} order", fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, color = RalmelinColors.Violet, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                                    }
                                    // The role colour is "supplier" → Emerald, "staff" → Slate500,
                                    // and any other value → Sky600, drawn at 15% alpha as the pill
                                    // background. The next line repeats the same mapping at full
                                    // strength for the text, so the two stay paired.
                                    Surface(shape = RoundedCornerShape(50), color = when (c.roleType) { "supplier" -> RalmelinColors.Emerald; "staff" -> RalmelinColors.Slate500; else -> RalmelinColors.Sky600 }.copy(alpha = .15f)) {
                                        Text(c.roleLabel.uppercase(), fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp, color = when (c.roleType) { "supplier" -> RalmelinColors.Emerald; "staff" -> RalmelinColors.Slate500; else -> RalmelinColors.Sky600 }, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                                    }
                                }
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(formatRp(c.spent), fontWeight = FontWeight.ExtraBold, color = RalmelinColors.Slate900, fontSize = 13.sp)
                                Icon(Icons.Filled.ChevronRight, null, tint = RalmelinColors.Slate400)
                            }
                        }
                    }
                }
            }
        }
    }

    // c is the customer value for this composition. The sheet recomposes with the server copy once
    // openDetail replaces detailCustomer.
    detailCustomer?.let { c ->
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { detailCustomer = null }, sheetState = sheet, containerColor = Color.White) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.name, fontWeight = FontWeight.ExtraBold, fontSize = 19.sp, color = RalmelinColors.Slate900)
                        Text(c.prettyPhone.ifBlank { c.phone }, fontSize = 13.sp, color = RalmelinColors.Slate500)
                    }
                    // The WA button appears only when waClean is non-blank. It opens a wa.me URL
                    // through ACTION_VIEW.
                    if (c.waClean.isNotBlank()) OutlinedButton(
                        onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${c.waClean}"))) },
                        shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, Color(0xFFBBF7D0))
                    ) { Icon(Icons.AutoMirrored.Filled.Chat, null, tint = Color(0xFF25D366), modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp)); Text("WA", color = Color(0xFF25D366), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp), color = RalmelinColors.BgPage) { Column(Modifier.padding(12.dp)) {
                        Text("Kontak", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = RalmelinColors.Slate900)
                        if (c.email.isNotBlank()) InfoLine("Email", c.email)
                        InfoLine("HP", c.prettyPhone.ifBlank { c.phone })
                        // When a location is present, the GPS line is shown even if the address is
                        // blank. With no location, neither line appears.
                        c.profileLocation?.let { loc ->
                            if (loc.address.isNotBlank()) InfoLine("Alamat", loc.address)
                            InfoLine("GPS", "${loc.lat}, ${loc.lng}")
                        }
                    } }
                    Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp), color = RalmelinColors.BgPage) { Column(Modifier.padding(12.dp)) {
                        Text("Statistik", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = RalmelinColors.Slate900)
                        InfoLine("${c.fmtNum(c.ordersCount)} order total")
                        InfoLine("Aktif: ${c.fmtNum(c.activeOrders)}")
                        InfoLine("Nilai: ${formatRp(c.spent)}")
                        // A timestamp of 0 or less counts as no order, so its line is left out.
                        if (c.firstOrderAt > 0) InfoLine("Order pertama: ${tsLabel(c.firstOrderAt)}")
                        if (c.lastOrderAt > 0) InfoLine("Order terakhir: ${tsLabel(c.lastOrderAt)}")
                        // warnings is nullable. The line appears only for a positive count.
                        c.warnings?.let { if (it > 0) Text("⚠ $it peringatan", color = Color(0xFFD97706), fontSize = 11.sp) }
                    } }
                }

                Text("Catatan internal pelanggan", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = RalmelinColors.Slate900)
                // An edit that would go past 500 characters is dropped whole rather than cut.
                // Pasting 10 characters into a 495-character note leaves it unchanged.
                OutlinedTextField(value = noteDraft, onValueChange = { if (it.length <= 500) noteDraft = it },
                    placeholder = { Text("Catatan untuk pelanggan ini") },
                    minLines = 2, maxLines = 4, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // The button is disabled while this is true, so a second tap cannot
                            // send an overlapping save.
                            savingNote = true
                            try {
                                // The note as sent; typing on while it saves does not change it.
                                val note = noteDraft
                                // Sends c.id, the customer the sheet showed when the button was
                                // tapped, with the note as a single "note" field.
                                val res = api.customerNote(c.id, mapOf("note" to note))
                                if (res.isSuccessful && res.body()?.ok == true) {
                                    Toast.makeText(ctx, "Catatan disimpan.", Toast.LENGTH_SHORT).show()
                                    // Update card di list
                                    customers.value = customers.value.map { if (it.id == c.id) it.copy(note = note) else it }
                                    // Copies the current sheet value rather than `c`, so a sheet
                                    // dismissed while saving stays closed instead of reopening,
                                    // and one moved to another customer keeps that one's note.
                                    detailCustomer = detailCustomer?.let { if (it.id == c.id) it.copy(note = note) else it }
                                } else Toast.makeText(ctx, extractErrorMessage(res, "Gagal menyimpan catatan"), Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(ctx, "Koneksi error: ${e.message}", Toast.LENGTH_SHORT).show()
                            } finally { savingNote = false }
                        }
                    },
                    enabled = !savingNote, shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = RalmelinColors.Sky600)
                ) { if (savingNote) CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp) else Text("Simpan Catatan") }

                HorizontalDivider(color = RalmelinColors.SurfaceMuted)
                Text("Riwayat pesanan", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = RalmelinColors.Slate900)
                // The loading check comes before the empty check, so "Belum ada riwayat pesanan."
                // is not shown while the history is still being fetched.
                if (detailLoading) Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp), color = RalmelinColors.Sky500) }
                else if (detailOrders.isEmpty()) Text("Belum ada riwayat pesanan.", fontSize = 12.sp, color = RalmelinColors.Slate500)
                else detailOrders.forEach { o ->
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = RalmelinColors.BgPage, border = BorderStroke(1.dp, RalmelinColors.Border)) {
                        OrderSummary(o)
                    }
                }
            }
        }
    }
}
