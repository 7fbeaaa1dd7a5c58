/*
 * Manages the store's tables and order QR codes. load fills `data` from api.tables and copies the
 * server's count into the count field. The QR section merges the numbered tables (when dine-in is
 * on) with the custom locations into one chip list, and draws the QR for the selected entry
 * locally with ZXing. Adding and removing locations goes through saveLocation and removeLocation,
 * which share busy, data and the notice states with the count card. The shared busy flag lets only
 * one such request be enabled at a time.
 */
package id.ralmelin.admin.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.TablesResponse
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.launch

/**
 * Colours local to this screen, matching the ink, accent and canvas tones of the subscription
 * page.
 */
internal val QrInk = Color(0xFF111111)
internal val QrPop = Color(0xFFFF6A00)
internal val QrCanvas = Color(0xFFF6F5F2)

/** Meja & QR: the table count, one QR per table and per custom location, and those locations. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TablesQrScreen(api: RalmelinApi, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts true, so the first frame shows the loading box instead of an error for the still-null
    // data.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val data = remember { mutableStateOf<TablesResponse?>(null) }
    val tableCountInput = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val noticeIsError = remember { mutableStateOf(false) }
    // May point at an entry that no longer exists after data changes; the selection logic below
    // falls back in that case.
    val picked = remember { mutableStateOf<QrEntry?>(null) }
    val newLabel = remember { mutableStateOf("") }
    // Holds either "dine" or "takeaway", set by the two pills and passed to saveLocation.
    val newType = remember { mutableStateOf("dine") }

    // Every call clears the error and sets loading. Because loading is checked first, even a
    // refresh swaps the whole list for the loading box until the answer arrives.
    fun load() {
        scope.launch {
            loading.value = true; error.value = null
            try {
                val res = api.tables()
                val b = res.body()
                if (res.isSuccessful && b != null && b.ok) {
                    // Copying the count into the text field makes the input show the server's
                    // value after each load, replacing anything typed before.
                    data.value = b; tableCountInput.value = b.count.toString()
                } else error.value = extractErrorMessage(res, "Gagal memuat meja (${res.code()})")
            } catch (e: Exception) { error.value = "Koneksi bermasalah: ${e.message}" }
            finally { loading.value = false }
        }
    }
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(QrCanvas)) {
        AdminSubpageHeader("Meja & QR", "Jumlah meja & QR pesan", onBack = onBack, onRefresh = { load() })
        val resp = data.value
        when {
            loading.value -> AdminLoadingBox()
            // A null response without an error message still shows the error box, using the
            // default text.
            error.value != null || resp == null -> AdminErrorBox(error.value ?: "Gagal memuat meja", onRetry = { load() })
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { with(NoticeBannerItem(notice, noticeIsError)) { invoke() } }
                item {
                    AdminSectionCard {
                        TablesQrCountCardContent(resp, scope, api, tableCountInput, busy, notice, noticeIsError, data) { Text("Simpan") }
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = tableCountInput.value,
                            onValueChange = { tableCountInput.value = it.filter { c -> c.isDigit() }.take(3) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Ketik jumlah meja") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                    }
                }
                // With dine-in on, a count of 3 and one custom location "Teras", the chips read
                // Meja 1, Meja 2, Meja 3, Teras. A count of 0 gives the empty range 1..0, and
                // dine-in off leaves only the custom locations.
                val entries = (if (resp.dineOn) (1..resp.count).map { QrEntry(it.toString(), "Meja $it", "dine", false) } else emptyList()) +
                    resp.custom.map { QrEntry(it.id, it.label, it.type, true) }
                // The pick is kept only while an equal entry is still in the list. For example,
                // after the count drops from 5 to 3, a picked Meja 5 falls back to the first
                // entry.
                val selected = picked.value?.takeIf { it in entries } ?: entries.firstOrNull()
                item {
                    AdminSectionCard {
                        Text("QR Pesan", color = QrInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(10.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            entries.forEach { e ->
                                val sel = e == selected
                                Surface(onClick = { picked.value = e }, shape = RoundedCornerShape(999.dp), color = if (sel) QrPop else QrCanvas) {
                                    TableLabelText(sel, e.label)
                                }
                            }
                        }
                        if (selected != null) {
                            // A custom location is addressed by its id as ?lokasi=, and a table by
                            // its number as ?meja=, so table 2 gives baseUrl followed by
                            // "?meja=2".
                            val link = resp.baseUrl + if (selected.isCustom) "?lokasi=${selected.id}" else "?meja=${selected.id}"
                            // Keyed on the link, so the QR is encoded again only when the
                            // selection or the base URL changes.
                            val image = remember(link) { qrImage(link) }
                            Spacer(Modifier.height(12.dp))
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                // With no filtering, scaling the tiny one-pixel-per-module bitmap
                                // up to 200 dp keeps hard, scannable module edges instead of
                                // blurring them.
                                Image(image, "QR ${selected.label}", Modifier.size(200.dp), filterQuality = FilterQuality.None)
                                Text(link, color = RalmelinColors.Slate500, fontSize = 11.sp)
                            }
                        }
                    }
                }
                item {
                    AdminSectionCard {
                        Text("Lokasi QR Lain", color = QrInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text("Misalnya teras, kasir, atau ambil sendiri.", color = RalmelinColors.Slate500, fontSize = 12.sp)
                        resp.custom.forEach { c ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Any type other than "takeaway" is labelled as dine-in.
                                Text("${c.label} · ${if (c.type == "takeaway") "Bawa pulang" else "Makan di tempat"}", Modifier.weight(1f), color = QrInk, fontSize = 13.sp)
                                IconButton(enabled = !busy.value, onClick = {
                                    scope.launch {
                                        // The try is needed here because an exception thrown by
                                        // removeLocation would otherwise escape the launched
                                        // coroutine; it is turned into an error notice instead.
                                        try { removeLocation(api, c, busy, data, notice, noticeIsError) }
                                        catch (e: Exception) { notice.value = "Koneksi error: ${e.message}"; noticeIsError.value = true }
                                    }
                                }) { Icon(Icons.Outlined.Delete, "Hapus ${c.label}", tint = RalmelinColors.Red600) }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(value = newLabel.value, onValueChange = { newLabel.value = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text("Nama lokasi") }, singleLine = true)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            CompactPill("Makan di tempat", newType.value == "dine", QrPop) { newType.value = "dine" }
                            CompactPill("Bawa pulang", newType.value == "takeaway", QrPop) { newType.value = "takeaway" }
                        }
                        Spacer(Modifier.height(8.dp))
                        // The add button needs a non-blank name and no request in flight. The
                        // chosen type is sent along with the name.
                        Button(
                            onClick = { scope.launch { saveLocation(api, busy, newLabel, newType, data, notice, noticeIsError) } },
                            enabled = !busy.value && newLabel.value.isNotBlank(),
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(999.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = QrInk),
                        ) { Text("Tambah Lokasi") }
                    }
                }
            }
        }
    }
}

/** Encodes [link] as a QR code, one pixel per module, black on white. */
private fun qrImage(link: String): ImageBitmap {
    // Width and height 0 let the writer use its minimum size, so each module, quiet zone included,
    // becomes exactly one pixel.
    val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 0, 0)
    // The array is filled row by row: i % width is the column and i / width is the row. With width
    // 29, index 30 is module (1, 1).
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // createBitmap copies the ARGB pixel array into a bitmap, which is then wrapped as a Compose
    // ImageBitmap for Image.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
