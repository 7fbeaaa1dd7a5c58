/*
 * Tampilan Toko: the logos of the bar and the home page, the checkout look, the delivery options,
 * the payment methods (with the add-payment form, AddPaymentForm) and the unique code.
 * Logos are uploaded or removed at once; everything else is sent together by saveCheckout.
 */
package id.ralmelin.admin.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import id.ralmelin.admin.data.AppearanceResponse
import id.ralmelin.admin.data.CheckoutDeliveryDto
import id.ralmelin.admin.data.CheckoutPaymentDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.UniqueCodeDto
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Internal, so CheckoutStyleSection uses the same ink, highlight and canvas colors as this screen.
 */
internal val ApInk = Color(0xFF111111)
internal val ApPop = Color(0xFFFF6A00)
internal val ApCanvas = Color(0xFFF6F5F2)

/** Accent swatches of the checkout, each "#rrggbb" for parseHexColor. */
internal val ACCENT_PRESETS = listOf("#0ea5e9", "#ff6a00", "#16a34a", "#111111")

/**
 * Hosts the whole store-look editor. Every edit lives in the remembered states below. Only the
 * logo buttons talk to the server at once; all other changes wait for the save button, which calls
 * saveCheckout. onSaved receives the store that either save path returns.
 */
@Composable
fun AppearanceScreen(api: RalmelinApi, onBack: () -> Unit, onSaved: (StoreDto) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading starts true, so the first frame shows the loading box until the launched reload
    // finishes.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // notice is the banner message written by sendLogos, saveCheckout and the QR picker;
    // noticeIsError tells the banner which kind it is.
    val notice = remember { mutableStateOf("") }
    val noticeIsError = remember { mutableStateOf(false) }
    val deliveries = remember { mutableStateOf<List<CheckoutDeliveryDto>>(emptyList()) }
    val payments = remember { mutableStateOf<List<CheckoutPaymentDto>>(emptyList()) }
    // Ids of custom payments removed since the last load. saveCheckout sends them as
    // deleted_payments. Both a reload and a successful save empty the set, because the payment
    // list is then replaced by the server's answer.
    val deletedCustomIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val texts = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val showNote = remember { mutableStateOf(true) }
    val showPromo = remember { mutableStateOf(true) }
    // These defaults stand only until the first load; applyAppearance overwrites accent,
    // buttonShape, showNote, showPromo and uniqueCode with the server's values.
    val accent = remember { mutableStateOf("#0ea5e9") }
    val buttonShape = remember { mutableStateOf("rounded") }
    val uniqueCode = remember { mutableStateOf(UniqueCodeDto()) }
    val logoBarUrl = remember { mutableStateOf("") }
    val logoHomeUrl = remember { mutableStateOf("") }
    // hasLogoBar and hasLogoHome, not the URLs, decide whether LogoRow shows a picture and a
    // remove button.
    val hasLogoBar = remember { mutableStateOf(false) }
    val hasLogoHome = remember { mutableStateOf(false) }
    // State of the add-payment form. The two add buttons set newPayKind to "bank" or "qris" before
    // showing the form. saveCheckout clears all these text fields after a successful save that
    // carried a new payment.
    val showAddPayment = remember { mutableStateOf(false) }
    val newPayKind = remember { mutableStateOf("bank") }
    val newPayLabel = remember { mutableStateOf("") }
    val newPayBank = remember { mutableStateOf("") }
    val newPayNo = remember { mutableStateOf("") }
    val newPayName = remember { mutableStateOf("") }
    val newPayNote = remember { mutableStateOf("") }
    // Filled by the QRIS picker: the decoded QR text, and the merchant name that qrisMerchantName
    // reads from it.
    val newQrisPayload = remember { mutableStateOf("") }
    val newQrisMerchant = remember { mutableStateOf("") }
    // Which logo the picker's answer is for: "logo_bar" or "logo_home".
    val logoTarget = remember { mutableStateOf("logo_bar") }

    // reload is remembered per scope and api, so the same lambda goes to the header, the error box
    // and LaunchedEffect. The trailing Unit makes the lambda return Unit instead of the Job from
    // launch, so its type is () -> Unit.
    val reload = remember(scope, api) { {
        scope.launch {
            // Clearing error first means a retry from the error box shows the loading box rather
            // than the old message.
            loading.value = true; error.value = null
            try {
                val res = api.appearance()
                val body = res.body()
                // Success needs all three: a 2xx code, a parsed body and body.ok true. Anything
                // else takes the error branch.
                if (res.isSuccessful && body != null && body.ok) {
                    applyAppearance(body, deliveries, payments, texts, showNote, showPromo, accent, buttonShape,
                        uniqueCode, logoBarUrl, logoHomeUrl, hasLogoBar, hasLogoHome)
                    // The freshly loaded list has no pending deletions, so ids marked before a
                    // reload are dropped.
                    deletedCustomIds.value = emptySet()
                } else {
                    // The fallback text carries the HTTP code, e.g. "Gagal memuat tampilan toko
                    // (500)" for a 500 answer.
                    error.value = extractErrorMessage(res, "Gagal memuat tampilan toko (${res.code()})")
                }
            } catch (e: Exception) {
                // Network or parsing exceptions land here, and the message is shown in the error
                // box with its retry.
                error.value = "Koneksi bermasalah: ${e.message}"
            } finally {
                // finally runs on every path, so the loading box gives way to either the content
                // or the error box.
                loading.value = false
            }
        }
        Unit
    } }
    // LaunchedEffect(Unit) starts the first load once, when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { reload() }

    // Sends a picked logo (or the remove flags) at once; only the logo states take the answer, so
    // unsaved checkout edits stay.
    fun sendLogos(bar: Uri?, home: Uri?, removeBar: Boolean, removeHome: Boolean) {
        // saving disables the logo buttons and the save button while the upload runs.
        scope.launch {
            saving.value = true
            try {
                // Builds a text/plain part holding "1" or "0". Both remove flags are sent this way
                // on every logo call.
                val flag = { on: Boolean -> (if (on) "1" else "0").toRequestBody("text/plain".toMediaTypeOrNull()) }
                // logoPart returns null for a null Uri, so only the logo being replaced is
                // uploaded. A remove call sends no files, only the flags: removing the bar logo
                // sends null, null, "1", "0".
                val res = api.appearanceLogos(logoPart(ctx, "logo_bar", bar), logoPart(ctx, "logo_home", home), flag(removeBar), flag(removeHome))
                val body = res.body()
                if (res.isSuccessful && body != null && body.ok) {
                    // Only the four logo states take the answer, so checkout edits not yet saved
                    // are left as they are.
                    logoBarUrl.value = body.logoBarUrl; logoHomeUrl.value = body.logoHomeUrl
                    hasLogoBar.value = body.hasLogoBar; hasLogoHome.value = body.hasLogoHome
                    // A returned store goes to onSaved. The notice falls back to "Logo disimpan."
                    // when the message is null or blank.
                    body.store?.let(onSaved)
                    notice.value = body.message?.takeIf { it.isNotBlank() } ?: "Logo disimpan."
                    noticeIsError.value = false
                } else {
                    notice.value = extractErrorMessage(res, "Gagal menyimpan logo (${res.code()})."); noticeIsError.value = true
                }
            } catch (e: Exception) {
                notice.value = "Koneksi bermasalah: ${e.message}"; noticeIsError.value = true
            } finally {
                saving.value = false
            }
        }
    }
    // GetContent hands back only a Uri, so logoTarget, set by the pressed button before launch,
    // tells which slot gets it. A null Uri means the picker was dismissed, and nothing is sent.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            if (logoTarget.value == "logo_bar") sendLogos(uri, null, false, false) else sendLogos(null, uri, false, false)
        }
    }
    // Picking a QRIS image only fills the form; nothing is sent until the form is saved.
    val qrisPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Decoding runs on Dispatchers.Default to keep bitmap work off the UI thread.
            // runCatching turns the reader's exception for an image without a QR code into null.
            val payload = withContext(Dispatchers.Default) { runCatching { decodeQrPayload(ctx, uri) }.getOrNull() }
            // A null or blank result shows the error notice and leaves any earlier payload in the
            // form.
            if (payload.isNullOrBlank()) {
                notice.value = "QR tidak terbaca. Pilih gambar QRIS yang jelas."; noticeIsError.value = true
            } else {
                newQrisPayload.value = payload
                // qrisMerchantName gives "" when the payload has no readable top-level tag 59.
                newQrisMerchant.value = qrisMerchantName(payload)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(ApCanvas)) {
        // The header's refresh runs the same reload. This also discards unsaved edits, since
        // applyAppearance overwrites every state.
        AdminSubpageHeader("Tampilan Toko", "Logo, checkout & pembayaran", onBack, reload)
        when {
            // Order matters: loading wins over error, and the content shows only when both are
            // clear.
            loading.value -> AdminLoadingBox()
            // The !! holds because this branch is reached only when error is non-null.
            error.value != null -> AdminErrorBox(error.value!!, reload)
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Dismissing the banner empties notice.
                AdminNoticeBanner(notice.value, noticeIsError.value) { notice.value = "" }

                AdminSectionCard {
                    Text("Logo Toko", color = ApInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    // Both LogoRows take enabled = !saving, so their buttons are off while any
                    // save runs.
                    LogoRow("Logo bar atas", logoBarUrl.value, hasLogoBar.value, !saving.value,
                        onPick = { logoTarget.value = "logo_bar"; logoPicker.launch("image/*") },
                        onRemove = { sendLogos(null, null, true, false) })
                    LogoRow("Logo halaman depan", logoHomeUrl.value, hasLogoHome.value, !saving.value,
                        onPick = { logoTarget.value = "logo_home"; logoPicker.launch("image/*") },
                        onRemove = { sendLogos(null, null, false, true) })
                }

                AdminSectionCard {
                    // Content is an extension on ColumnScope declared inside CheckoutStyleSection,
                    // so with brings the object into scope while the card's column supplies the
                    // receiver. The object holds only the four state objects, so building a new
                    // one on each recomposition loses nothing.
                    with(CheckoutStyleSection(accent, buttonShape, showNote, showPromo)) { Content() }
                }

                // The texts card appears only when the server sent at least one text.
                if (texts.value.isNotEmpty()) AdminSectionCard {
                    Text("Teks Checkout", color = ApInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    texts.value.forEach { (key, value) ->
                        Spacer(Modifier.height(6.dp))
                        // Map plus with an existing key replaces its value and keeps the key's
                        // position, so the fields don't reorder while typing. Editing one key in a
                        // map of three yields a new map with the same three keys in the same
                        // order.
                        OutlinedTextField(value, { texts.value = texts.value + (key to it) }, Modifier.fillMaxWidth(),
                            label = { Text(key) }, singleLine = true, shape = RoundedCornerShape(14.dp))
                    }
                }

                AdminSectionCard {
                    Text("Opsi Pengambilan", color = ApInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    deliveries.value.forEach { d ->
                        fun update(c: CheckoutDeliveryDto) { deliveries.value = deliveries.value.map { if (it.id == d.id) c else it } }
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            Text(d.label, color = ApInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Switch(checked = d.enabled, onCheckedChange = { update(d.copy(enabled = it)) })
                        }
                        // The fee and minimum fields show only for enabled options. Switching an
                        // option off keeps its values in the list.
                        if (d.enabled) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            MoneyField("Ongkos", d.fee, Modifier.weight(1f)) { update(d.copy(fee = it)) }
                            MoneyField("Min. belanja", d.min, Modifier.weight(1f)) { update(d.copy(min = it)) }
                        }
                    }
                }

                AdminSectionCard {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text("Metode Pembayaran", color = ApInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Row {
                            // Both buttons share one form; they only set newPayKind and show it.
                            TextButton(onClick = { newPayKind.value = "bank"; showAddPayment.value = true }) { Text("+ Rekening") }
                            TextButton(onClick = { newPayKind.value = "qris"; showAddPayment.value = true }) { Text("+ QRIS") }
                        }
                    }
                    payments.value.forEach { p ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.label, color = ApInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                // Joins the non-blank bank fields with " · ". When all three are
                                // blank, the line falls back to desc, then to type uppercased, so
                                // "qris" shows as "QRIS".
                                val detail = listOf(p.bank, p.accountNo, p.accountName).filter { it.isNotBlank() }.joinToString(" · ")
                                Text(detail.ifBlank { p.desc.ifBlank { p.type.uppercase() } }, color = RalmelinColors.Slate500, fontSize = 11.sp)
                            }
                            // Only custom payments have a delete button. The entry leaves the list
                            // at once, and its id is queued in deletedCustomIds for the next
                            // saveCheckout.
                            if (p.custom) IconButton(onClick = {
                                payments.value = payments.value.filter { it.id != p.id }
                                deletedCustomIds.value = deletedCustomIds.value + p.id
                            }) { Icon(Icons.Outlined.Delete, "Hapus ${p.label}", tint = RalmelinColors.Red600) }
                            // Toggling rewrites the list by id, so the switch changes only this
                            // payment's enabled flag.
                            Switch(checked = p.enabled, onCheckedChange = { on ->
                                payments.value = payments.value.map { if (it.id == p.id) it.copy(enabled = on) else it }
                            })
                        }
                    }
                    if (showAddPayment.value) {
                        Spacer(Modifier.height(8.dp))
                        // AddPaymentForm gets the same states that saveCheckout writes. Its result
                        // is invoked with this card's column scope as receiver.
                        AddPaymentForm(qrisPicker, scope, api, newPayKind, showAddPayment, newQrisPayload,
                            newQrisMerchant, newPayLabel, newPayNote, saving, deliveries, payments, deletedCustomIds, texts,
                            showNote, showPromo, accent, buttonShape, uniqueCode, logoBarUrl, logoHomeUrl, hasLogoBar,
                            hasLogoHome, notice, noticeIsError, newPayBank, newPayNo, newPayName)(this)
                    }
                }

                AdminSectionCard {
                    // uc is read once per composition, and each handler below builds its copy from
                    // that snapshot.
                    val uc = uniqueCode.value
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Kode Unik", color = ApInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                            Text("Nominal kecil penanda transfer.", color = RalmelinColors.Slate500, fontSize = 11.sp)
                        }
                        Switch(checked = uc.on, onCheckedChange = { uniqueCode.value = uc.copy(on = it) })
                    }
                    // The mode pills and amounts appear only while the unique code is on. Turning
                    // it off keeps mode, amounts and methods.
                    if (uc.on) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CompactPill("Acak", uc.mode == "random", ApPop) { uniqueCode.value = uc.copy(mode = "random") }
                            CompactPill("Tetap", uc.mode == "fixed", ApPop) { uniqueCode.value = uc.copy(mode = "fixed") }
                        }
                        Spacer(Modifier.height(8.dp))
                        if (uc.mode == "fixed") {
                            // MoneyField caps input at 9 digits, so the value is at most
                            // 999,999,999. That fits in Int, so toInt keeps it whole.
                            MoneyField("Kode tetap", uc.fixed.toLong(), Modifier.fillMaxWidth()) { uniqueCode.value = uc.copy(fixed = it.toInt()) }
                        } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Random mode edits the range bounds min and max in two separate
                            // fields.
                            MoneyField("Dari", uc.min.toLong(), Modifier.weight(1f)) { uniqueCode.value = uc.copy(min = it.toInt()) }
                            MoneyField("Sampai", uc.max.toLong(), Modifier.weight(1f)) { uniqueCode.value = uc.copy(max = it.toInt()) }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("Berlaku untuk", color = RalmelinColors.Slate500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Horizontal scroll keeps many payment pills in one row.
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            payments.value.forEach { p ->
                                CompactPill(p.label, p.id in uc.methods, ApPop) {
                                    // Each pill toggles its payment id in methods: tapping a
                                    // selected pill removes the id, and tapping an unselected one
                                    // adds it.
                                    uniqueCode.value = uc.copy(methods = if (p.id in uc.methods) uc.methods - p.id else uc.methods + p.id)
                                }
                            }
                        }
                    }
                }

                // The plain save passes payment = null, so no new_payment is sent and the
                // add-payment form keeps its contents.
                Button(
                    onClick = {
                        saveCheckout(scope, api, saving, deliveries, payments, deletedCustomIds, texts, showNote, showPromo,
                            accent, buttonShape, uniqueCode, logoBarUrl, logoHomeUrl, hasLogoBar, hasLogoHome, notice,
                            noticeIsError, showAddPayment, newPayLabel, newPayBank, newPayNo, newPayName, newPayNote,
                            newQrisPayload, newQrisMerchant, payment = null, onSaved = onSaved)
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !saving.value,
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ApInk),
                ) {
                    // The label switches while saving is true, and the button is disabled for the
                    // same span.
                    Text(if (saving.value) "Menyimpan..." else "Simpan Tampilan", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
private fun LogoRow(title: String, url: String, has: Boolean, enabled: Boolean, onPick: () -> Unit, onRemove: () -> Unit) {
    // LogoRow lays out a 44dp thumbnail, the title and status, then the upload or replace button
    // and the remove button.
    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(ApCanvas)) {
            // The image loads only when has is true; otherwise the box stays an empty canvas
            // square.
            if (has) AsyncImage(model = url, contentDescription = title, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = ApInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(if (has) "Terpasang" else "Belum ada", color = RalmelinColors.Slate500, fontSize = 11.sp)
        }
        // The label reads "Ganti" once a logo exists and "Upload" otherwise. "Hapus" appears only
        // when there is a logo.
        TextButton(onClick = onPick, enabled = enabled) { Text(if (has) "Ganti" else "Upload") }
        if (has) TextButton(onClick = onRemove, enabled = enabled) { Text("Hapus", color = RalmelinColors.Red600) }
    }
}

/** A digits-only field for an amount; an empty field reads 0. */
@Composable
private fun MoneyField(label: String, value: Long, modifier: Modifier, onChange: (Long) -> Unit) {
    // The field always shows the Long value, so clearing it displays 0.
    OutlinedTextField(
        value = value.toString(),
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(9).toLongOrNull() ?: 0) },
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * Returns null when there is no Uri or its stream can't be opened, so the caller sends no part for
 * that logo.
 */
private fun logoPart(context: Context, name: String, uri: Uri?): MultipartBody.Part? {
    if (uri == null) return null
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // The file extension follows the MIME type: "image/jpeg" gives "logo_bar.jpg" and "image/webp"
    // gives ".webp". An unknown type defaults to image/png, which gives ".png".
    val mime = context.contentResolver.getType(uri) ?: "image/png"
    val ext = if (mime.contains("png")) "png" else if (mime.contains("webp")) "webp" else "jpg"
    return MultipartBody.Part.createFormData(name, "$name.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull()))
}

/** Reads the text of the QR code in the picked image; throws when none is found. */
private fun decodeQrPayload(context: Context, uri: Uri): String? {
    // Returns null when the stream can't be opened or BitmapFactory can't decode the image.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Copies all pixels as ARGB ints with a row stride equal to the width, the layout
    // RGBLuminanceSource expects.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // TRY_HARDER makes the reader search more thoroughly. decode throws when no QR code is found,
    // and the caller's runCatching catches it.
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
}

/**
 * The merchant name of an EMVCo (QRIS) payload: the value of the top-level tag 59. The payload is
 * a run of ID (2 digits), length (2 digits) and value; nested templates are stepped over whole.
 */
internal fun qrisMerchantName(payload: String): String {
    var i = 0
    // Each entry needs at least 4 characters of header; a shorter tail ends the scan with "".
    while (i + 4 <= payload.length) {
        // A non-numeric length field returns "" rather than guessing.
        val len = payload.substring(i + 2, i + 4).toIntOrNull() ?: return ""
        // For example, in "0002015905TOKO1" the entry at 0 has ID "00" and length 2, so it ends at
        // 6. The entry at 6 has ID "59" and length 5, so it ends at 15, and "TOKO1" is returned.
        val end = i + 4 + len
        // A length that runs past the end of the payload returns "".
        if (end > payload.length) return ""
        if (payload.substring(i, i + 2) == "59") return payload.substring(i + 4, end).trim()
        // Jumping to end skips the whole value, so a tag 59 inside a nested template is never
        // matched.
        i = end
    }
    return ""
}

/**
 * Writes every field of the answer into the states. reload and saveCheckout both use it, so after
 * either one the screen shows the server's version rather than local edits.
 */
private fun applyAppearance(
    body: AppearanceResponse,
    deliveries: MutableState<List<CheckoutDeliveryDto>>,
    payments: MutableState<List<CheckoutPaymentDto>>,
    texts: MutableState<Map<String, String>>,
    showNote: MutableState<Boolean>,
    showPromo: MutableState<Boolean>,
    accent: MutableState<String>,
    buttonShape: MutableState<String>,
    uniqueCode: MutableState<UniqueCodeDto>,
    logoBarUrl: MutableState<String>,
    logoHomeUrl: MutableState<String>,
    hasLogoBar: MutableState<Boolean>,
    hasLogoHome: MutableState<Boolean>,
) {
    val c = body.checkout
    deliveries.value = c.delivery
    payments.value = c.payments
    texts.value = c.texts
    showNote.value = c.show.note
    showPromo.value = c.show.promo
    accent.value = c.style.accent
    buttonShape.value = c.style.buttonShape
    uniqueCode.value = c.uniqueCode
    logoBarUrl.value = body.logoBarUrl
    logoHomeUrl.value = body.logoHomeUrl
    hasLogoBar.value = body.hasLogoBar
    hasLogoHome.value = body.hasLogoHome
}

/**
 * Posts the whole checkout config, with [payment] as "new_payment" when it is given. On success
 * the answered config goes back into the states, the add-payment form is cleared and hidden (when
 * a payment was added), and a returned store goes to [onSaved].
 */
internal fun saveCheckout(scope: CoroutineScope, api: RalmelinApi, saving: MutableState<Boolean>, deliveries: MutableState<List<CheckoutDeliveryDto>>, payments: MutableState<List<CheckoutPaymentDto>>, deletedCustomIds: MutableState<Set<String>>, texts: MutableState<Map<String, String>>, showNote: MutableState<Boolean>, showPromo: MutableState<Boolean>, accent: MutableState<String>, buttonShape: MutableState<String>, uniqueCode: MutableState<UniqueCodeDto>, logoBarUrl: MutableState<String>, logoHomeUrl: MutableState<String>, hasLogoBar: MutableState<Boolean>, hasLogoHome: MutableState<Boolean>, notice: MutableState<String>, noticeIsError: MutableState<Boolean>, showAddPayment: MutableState<Boolean>, newPayLabel: MutableState<String>, newPayBank: MutableState<String>, newPayNo: MutableState<String>, newPayName: MutableState<String>, newPayNote: MutableState<String>, newQrisPayload: MutableState<String>, newQrisMerchant: MutableState<String>, payment: Map<String, String>?, onSaved: (StoreDto) -> Unit = {}) {
    // Runs in the screen's coroutine scope; saving disables the save and logo buttons until the
    // finally block.
    scope.launch {
        // Clearing notice hides any earlier banner while this save is in flight.
        saving.value = true; notice.value = ""
        try {
            // The accent is trimmed, so "  #ff6a00 " is sent as "#ff6a00". deleted_payments is a
            // list of the set's ids.
            val body = mutableMapOf<String, Any>(
                "texts" to texts.value,
                "show" to mapOf("note" to showNote.value, "promo" to showPromo.value),
                "style" to mapOf("accent" to accent.value.trim(), "button_shape" to buttonShape.value),
                "delivery" to deliveries.value,
                "payments" to payments.value,
                "deleted_payments" to deletedCustomIds.value.toList(),
                "unique_code" to uniqueCode.value,
            )
            // Only the add-payment path passes payment, which goes as "new_payment" alongside the
            // full config.
            if (payment != null) body["new_payment"] = payment
            val res = api.appearanceCheckout(body)
            val answer = res.body()
            if (res.isSuccessful && answer != null && answer.ok) {
                // The answer replaces local state, payments included, so a newly added payment
                // appears as the server returned it.
                applyAppearance(answer, deliveries, payments, texts, showNote, showPromo, accent, buttonShape,
                    uniqueCode, logoBarUrl, logoHomeUrl, hasLogoBar, hasLogoHome)
                // The answered list has replaced the local one, so the pending deletions are
                // dropped.
                deletedCustomIds.value = emptySet()
                if (payment != null) {
                    // Clears all seven form fields only when a payment was added, so a plain save
                    // leaves a half-filled form alone.
                    listOf(newPayLabel, newPayBank, newPayNo, newPayName, newPayNote, newQrisPayload, newQrisMerchant).forEach { it.value = "" }
                    showAddPayment.value = false
                }
                answer.store?.let(onSaved)
                // Falls back to "Tampilan toko disimpan." when the server message is null or
                // blank.
                notice.value = answer.message?.takeIf { it.isNotBlank() } ?: "Tampilan toko disimpan."
                noticeIsError.value = false
            } else {
                // On failure the local edits remain, so the user can retry without re-entering
                // them.
                notice.value = extractErrorMessage(res, "Gagal menyimpan tampilan (${res.code()})."); noticeIsError.value = true
            }
        } catch (e: Exception) {
            // Connection errors go to the banner, not the error box, which keeps the edited form
            // on screen.
            notice.value = "Koneksi bermasalah: ${e.message}"; noticeIsError.value = true
        } finally {
            // finally resets saving on success, failure or exception, re-enabling the buttons.
            saving.value = false
        }
    }
}
