/*
 * Renders the admin form for a store's profile, opening hours, ready-time estimates and receipt
 * text, and edits it. Every field lives in its own remembered state holder. On first composition
 * the reload lambda hands all of them to loadStoreSettings, and the header's refresh action and the error box's
 * retry call the same lambda again. While loading is true or error is set, only a spinner or an
 * error box shows; otherwise the form writes each edit straight into its holder. The save button
 * passes the holders to saveSettings, which shares the saving, notice and noticeIsError flags with
 * the banner and the button.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

import id.ralmelin.admin.data.DayHoursDto
import id.ralmelin.admin.data.EtaSettingsDto
import id.ralmelin.admin.data.HourRangeDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.ui.theme.RalmelinColors

/**
 * Shared with other screens in the module (internal), unlike SsPopSoft and SsCanvas, which only
 * this file uses.
 */
internal val SsInk = Color(0xFF111111)
internal val SsPop = Color(0xFFFF6A00)
private val SsPopSoft = Color(0xFFFFEDE0)
private val SsCanvas = Color(0xFFF6F5F2)

/**
 * Brand colour choices shown as swatches. Each entry goes to android.graphics.Color.parseColor, so
 * it must be a string that call accepts, such as "#rrggbb". The selected swatch is found by exact
 * string equality with brandColor.
 */
internal val BRAND_PRESETS = listOf(
    "#ff6a00", "#111111", "#0ea5e9", "#16a34a", "#dc2626", "#7c3aed"
)

@Composable
fun StoreSettingsScreen(
    api: RalmelinApi,
    onBack: () -> Unit,
    onStoreUpdated: (StoreDto) -> Unit
) {
    // Scope tied to this composable's lifetime. It is handed to loadStoreSettings and saveSettings, so their
    // work is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts true, so the first frame shows the loading box instead of an empty form that the user
    // could edit or save before data arrives.
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Message for the dismissible banner above the form. noticeIsError picks its error or success
    // styling, and both are set together.
    val notice = remember { mutableStateOf<String?>(null) }
    val noticeIsError = remember { mutableStateOf(false) }

    val name = remember { mutableStateOf("") }

    val description = remember { mutableStateOf("") }
    // Default matches the first entry of BRAND_PRESETS, so a swatch is outlined even before loadStoreSettings
    // replaces the value.
    val brandColor = remember { mutableStateOf("#ff6a00") }
    val waNumber = remember { mutableStateOf("") }
    val locationLabel = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val mapsUrl = remember { mutableStateOf("") }
    val hoursEnabled = remember { mutableStateOf(false) }
    val forceClosed = remember { mutableStateOf(false) }
    val receiptTop = remember { mutableStateOf("") }
    val receiptBottom = remember { mutableStateOf("") }
    // Starts true, so the receipt footer field is editable unless loadStoreSettings sets this to false. It goes
    // to loadStoreSettings but not to saveSettings.
    val footerAllowed = remember { mutableStateOf(true) }

    // jam buka + ETA
    val hours = remember { mutableStateOf<List<DayHoursDto>>(emptyList()) }
    // Holds the default EtaSettingsDto until loadStoreSettings fills it. The four minute fields below read
    // normal, large, over and done from it and write them back.
    val eta = remember { mutableStateOf(EtaSettingsDto()) }

    // Kept across recompositions and rebuilt only when scope or api changes, so the header,
    // LaunchedEffect and retry all call one stable lambda that passes every state holder to loadStoreSettings.
    val reload = remember(scope, api) { {
        loadStoreSettings(scope, api, loading, error, name, description, brandColor, waNumber,
            locationLabel, address, mapsUrl, hoursEnabled, forceClosed, receiptTop,
            receiptBottom, footerAllowed, hours, eta)
    } }
    // The Unit key runs this once when the screen enters composition. A later reload happens only
    // through the header or retry action.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SsCanvas)
    ) {
        // The fourth argument is reload, so the header's action reloads the whole form and
        // overwrites unsaved edits.
        AdminSubpageHeader(
            "Profil Toko & Struk",
            "Identitas, jam buka, & catatan struk",
            onBack,
            reload
        )

        // Branches are checked in order, so loading wins over a stale error, and the form only
        // appears when neither is set.
        when {
            loading.value -> AdminLoadingBox()
            error.value != null -> {
                // The branch condition has just checked error.value against null, so the !! read
                // sees a non-null message in this composition.
                val msg = error.value!!
                // Wraps reload in its own remembered lambda, keyed like reload, for the error
                // box's retry action.
                val retry = remember(scope, api) { { reload() } }
                AdminErrorBox(msg, retry)
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Clearing notice hides the banner. noticeIsError is left as it is, because every
                // place that sets a new notice also sets it.
                AdminNoticeBanner(notice.value, noticeIsError.value) {
                    notice.value = null
                }
                // status toko: tutup sementara + jadwal otomatis
                AdminSectionCard {
                    Text("Status Toko", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SsInk)
                    Spacer(Modifier.height(8.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            // Turns the title red while the store is forced closed, so the switch
                            // state is visible in the heading too.
                            Text(
                                "Tutup toko sementara",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (forceClosed.value) RalmelinColors.Red600 else SsInk
                            )
                            Text(
                                "Pembeli tidak bisa checkout saat aktif.",
                                fontSize = 11.sp,
                                color = RalmelinColors.Slate500
                            )
                        }
                        // Changes only local state. Nothing reaches the server until the save
                        // button runs saveSettings.
                        Switch(checked = forceClosed.value, onCheckedChange = { forceClosed.value = it })
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = SsCanvas)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Jadwal jam buka otomatis", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = SsInk)
                            Text("Otomatis tutup di luar jam operasional.", fontSize = 11.sp, color = RalmelinColors.Slate500)
                        }
                        // Toggles automatic scheduling independently of forceClosed. The per-day
                        // schedule below stays editable either way.
                        Switch(checked = hoursEnabled.value, onCheckedChange = { hoursEnabled.value = it })
                    }
                }

                // identitas toko + warna brand
                AdminSectionCard {
                    Text("Identitas Toko", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SsInk)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nama toko") },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = waNumber.value,
                        onValueChange = { waNumber.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nomor WhatsApp") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { description.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Deskripsi toko") },
                        shape = RoundedCornerShape(14.dp),
                        minLines = 2,
                        maxLines = 3
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("Warna brand", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = SsInk)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Draws one round swatch per preset. Tapping stores that exact string. A
                        // brandColor loaded in a different letter case or outside the list, for
                        // example "#FF6A00", outlines no swatch.
                        BRAND_PRESETS.forEach { hex ->
                            Surface(
                                onClick = { brandColor.value = hex },
                                modifier = Modifier.size(32.dp),
                                shape = RoundedCornerShape(999.dp),
                                color = Color(android.graphics.Color.parseColor(hex)),
                                border = if (brandColor.value == hex) BorderStroke(2.dp, SsInk) else null
                            ) {}
                        }
                    }
                }

                // lokasi & alamat
                AdminSectionCard {
                    Text("Lokasi & Alamat", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SsInk)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = locationLabel.value,
                        onValueChange = { if (it.length <= 30) locationLabel.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nama tempat / area pickup") },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = address.value,
                        onValueChange = { if (it.length <= 250) address.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Alamat lengkap (detail untuk kurir)") },
                        shape = RoundedCornerShape(14.dp),
                        minLines = 2,
                        maxLines = 3
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = mapsUrl.value,
                        onValueChange = { if (it.length <= 500) mapsUrl.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Link Google Maps (opsional)") },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true
                    )
                }

                // jadwal jam buka per hari + jam buka-tutup + toggle aktif
                AdminSectionCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Jadwal Buka", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SsInk)
                        // Copies the first entry's first range to every day, falling back to
                        // 08:00–21:00 when that entry is missing or has no range. Every day is
                        // switched on and left with exactly that one range, so any extra ranges
                        // are dropped. With an empty hours list nothing changes, but the notice is
                        // still shown.
                        Surface(
                            onClick = {
                                val mon = hours.value.firstOrNull()
                                val r = mon?.ranges?.firstOrNull() ?: HourRangeDto("08:00", "21:00")
                                hours.value = hours.value.map { it.copy(on = true, ranges = listOf(r)) }
                                notice.value = "Jam Senin disamakan ke semua hari."; noticeIsError.value = false
                            },
                            shape = RoundedCornerShape(999.dp),
                            color = SsPopSoft
                        ) {
                            Text(
                                "Samakan ke semua hari",
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = SsInk
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Each row only shows and edits its day's first range. When the day has none,
                    // r is the 08:00–21:00 default, so the time fields show that value before
                    // anything is stored.
                    hours.value.forEachIndexed { idx, hDay ->
                        val r = hDay.ranges.firstOrNull() ?: HourRangeDto("08:00", "21:00")
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Turning a day on with no stored ranges seeds it with r. Turning it
                            // off keeps its ranges, so switching it back on restores the earlier
                            // times. Rows are replaced by index, and every other day is left as it
                            // was.
                            Switch(checked = hDay.on, onCheckedChange = { on ->
                                val ranges = if (on && hDay.ranges.isEmpty()) listOf(r) else hDay.ranges
                                hours.value = hours.value.mapIndexed { i, x -> if (i == idx) x.copy(on = on, ranges = ranges) else x }
                            })
                            // Shows only the first three characters of the day's label, to fit the
                            // fixed 34 dp column.
                            Text(
                                hDay.label.take(3),
                                modifier = Modifier.width(34.dp),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = if (hDay.on) SsInk else RalmelinColors.Slate400
                            )
                            // A closed day shows "Tutup" in place of the time fields, so its
                            // stored ranges can't be edited until it is switched back on.
                            if (hDay.on) {
                                // Rewrites the first range's open time and keeps any further
                                // ranges with drop(1). On a day with no ranges, the first
                                // keystroke stores the default range with the edit applied, for
                                // example an open time of 08:00 cut to "07:3" while typing.
                                OutlinedTextField(
                                    value = r.o,
                                    onValueChange = { v ->
                                        val newR = listOf(r.copy(o = v.take(5))) + hDay.ranges.drop(1)
                                        hours.value = hours.value.mapIndexed { i, x -> if (i == idx) x.copy(ranges = newR) else x }
                                    },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    singleLine = true
                                )
                                Text("-", fontWeight = FontWeight.Bold, color = RalmelinColors.Slate400)
                                // Closing-time field, built like the opening one: it replaces only
                                // the first range's c and keeps the other ranges.
                                OutlinedTextField(
                                    value = r.c,
                                    onValueChange = { v ->
                                        val newR = listOf(r.copy(c = v.take(5))) + hDay.ranges.drop(1)
                                        hours.value = hours.value.mapIndexed { i, x -> if (i == idx) x.copy(ranges = newR) else x }
                                    },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(12.dp),
                                    singleLine = true
                                )
                            } else {
                                Text("Tutup", modifier = Modifier.weight(1f), fontSize = 12.sp, color = RalmelinColors.Slate400)
                            }
                        }
                        // Draws a divider between rows but not after the last one.
                        if (idx < hours.value.size - 1) HorizontalDivider(color = SsCanvas)
                    }
                }

                // estimasi waktu siap
                AdminSectionCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Estimasi Waktu Siap", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SsInk)
                            Text("Tampil di halaman lacak pesanan.", fontSize = 11.sp, color = RalmelinColors.Slate500)
                        }
                        // Turning the estimate off only hides the minute fields. Their values stay
                        // in eta and are still passed to saveSettings.
                        Switch(checked = eta.value.on, onCheckedChange = { eta.value = eta.value.copy(on = it) })
                    }
                    if (eta.value.on) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Non-digits are stripped before parsing, so "12a3" becomes 123. An
                            // empty field becomes 0 and shows "0", so the field can't be left
                            // blank. A digit string too large for Int, such as "99999999999", also
                            // falls back to 0. The other three minute fields follow the same rule.
                            OutlinedTextField(value = eta.value.normal.toString(), onValueChange = { v -> eta.value = eta.value.copy(normal = v.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0) }, modifier = Modifier.weight(1f), label = { Text("Normal (mnt)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(14.dp), singleLine = true)
                            OutlinedTextField(value = eta.value.large.toString(), onValueChange = { v -> eta.value = eta.value.copy(large = v.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0) }, modifier = Modifier.weight(1f), label = { Text("Ramai (mnt)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(14.dp), singleLine = true)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Same digit-filter rule for the over and done values. Typing straight
                            // after a leading 0 gives, for example, "05", which parses to 5.
                            OutlinedTextField(value = eta.value.over.toString(), onValueChange = { v -> eta.value = eta.value.copy(over = v.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0) }, modifier = Modifier.weight(1f), label = { Text("Hectic (mnt)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(14.dp), singleLine = true)
                            OutlinedTextField(value = eta.value.done.toString(), onValueChange = { v -> eta.value = eta.value.copy(done = v.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 0) }, modifier = Modifier.weight(1f), label = { Text("Selesai (mnt)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(14.dp), singleLine = true)
                        }
                    }
                }

                // teks struk
                AdminSectionCard {
                    Text("Teks Struk Belanja", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = SsInk)
                    Spacer(Modifier.height(8.dp))
                    // Edits that would pass 500 characters are dropped whole, as in the address
                    // fields.
                    OutlinedTextField(
                        value = receiptTop.value,
                        onValueChange = {
                            if (it.length <= 500) receiptTop.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Catatan atas struk") },
                        shape = RoundedCornerShape(14.dp),
                        minLines = 2,
                        maxLines = 4
                    )
                    Spacer(Modifier.height(8.dp))
                    // The footer allows up to 800 characters. When footerAllowed is false, the
                    // field is disabled and its label explains the lock. When it is true, the
                    // field has no label at all.
                    OutlinedTextField(
                        value = receiptBottom.value,
                        onValueChange = {
                            if (it.length <= 800) receiptBottom.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = footerAllowed.value,
                        label = { if (!footerAllowed.value) Text("Footer dikunci Superadmin") },
                        shape = RoundedCornerShape(14.dp),
                        minLines = 2,
                        maxLines = 4
                    )
                }

                // Sends every edited holder to saveSettings together with saving, notice and
                // noticeIsError, so the button state and the banner reflect how the save goes.
                // onStoreUpdated is passed along with them.
                Button(
                    onClick = {
                        saveSettings(scope, name, notice, noticeIsError, api, onStoreUpdated, saving,
                            description, brandColor, waNumber, locationLabel, address, mapsUrl, hoursEnabled,
                            forceClosed, receiptTop, receiptBottom, hours, eta)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !saving.value,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SsInk)
                ) {
                    Text(if (saving.value) "Menyimpan..." else "Simpan Pengaturan", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
                // Extra space at the bottom so the save button doesn't sit flush against the end
                // of the scroll area.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
