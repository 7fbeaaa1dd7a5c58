/*
 * Drives the subscription page from one shared `data` state. loadSubscription fills that state,
 * and the status, packages, open invoices, voucher field, Google Play card and history are all
 * drawn from it. The transfer, QRIS, cancel and voucher buttons go through act. act ignores taps
 * while `busy` is set, posts the server's answer to the banner, and reloads with force on success.
 * Google Play purchases go from PlayBillingManager's onPurchased into verifyGooglePlayPurchase,
 * and a picked proof image goes into uploadSubscriptionProof. The full-screen QRIS dialog is shown
 * whenever activeQrisModal holds an invoice.
 */
package id.ralmelin.admin.ui.screens

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.ralmelin.admin.billing.PlayBillingManager
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.SubActionResponse
import id.ralmelin.admin.data.SubHistoryItemDto
import id.ralmelin.admin.data.SubInvoiceDto
import id.ralmelin.admin.data.SubscriptionResponse
import id.ralmelin.admin.data.extractErrorMessage
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response

// ── Langganan: status, packages, transfer / QRIS / voucher / Google Play, history ──

internal val SbInk = Color(0xFF111111)
/**
 * SbPop is the accent used for the selected package border, the transfer amount, the trial bar and
 * the Cek status button, and SbPopSoft fills the selected package.
 */
internal val SbPop = Color(0xFFFF6A00)
internal val SbPopSoft = Color(0xFFFFEDE0)
internal val SbCanvas = Color(0xFFF6F5F2)

/**
 * Both states are written together, so the banner's error flag always matches its latest message.
 * Success callers leave isError at its false default.
 */
internal fun showNotice(bannerMsg: MutableState<String>, bannerIsError: MutableState<Boolean>, text: String, isError: Boolean = false) {
    bannerMsg.value = text
    bannerIsError.value = isError
}

/**
 * Reads the subscription into [data] and hands its store to [onStoreUpdated]. Without [force] a
 * load already under way is not started again. An open QRIS page follows the QRIS invoice the
 * server still holds open, and closes once there is none.
 */
internal fun loadSubscription(
    scope: CoroutineScope,
    api: RalmelinApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<SubscriptionResponse?>,
    onStoreUpdated: (StoreDto) -> Unit,
    activeQrisModal: MutableState<SubInvoiceDto?>,
    bannerMsg: MutableState<String>,
    bannerIsError: MutableState<Boolean>,
    force: Boolean = false,
) {
    // Without force, a call that arrives while a load is running is dropped. The screen's reload
    // helper passes force = true, so the reload that follows an action or a status check always
    // goes out.
    if (loading.value && !force) return
    scope.launch {
        loading.value = true
        // Before the first load the error takes the whole page; later it shows in the banner.
        fun fail(message: String) {
            if (data.value == null) error.value = message else showNotice(bannerMsg, bannerIsError, message, true)
        }
        try {
            val res = api.subscription()
            val body = res.body()
            if (res.isSuccessful && body != null && body.ok) {
                data.value = body
                // Clearing the page-level error matters only while data was null, because the
                // error box is shown just in that state.
                error.value = ""
                // A reload never opens the dialog by itself. It only replaces or clears one that
                // is already open; the user opens it from the QRIS card or through a QRIS action.
                if (activeQrisModal.value != null) activeQrisModal.value = body.activeQris
                // The store callback runs only when the response carries a store, so a response
                // without one leaves the caller's store as it was.
                body.store?.let(onStoreUpdated)
            } else fail(extractErrorMessage(res, "Gagal memuat langganan (${res.code()})."))
        } catch (e: Exception) {
            fail("Koneksi bermasalah: ${e.message}")
        } finally {
            loading.value = false
        }
    }
}

/** Toolbar of the in-app payment page: close, the invoice and its amount, and the status check. */
@Composable
internal fun InAppPaymentWebDialogSurfaceContent(onDismiss: () -> Unit, onCheckStatus: () -> Unit, invoice: SubInvoiceDto) {
    // The middle column takes weight 1f, which pins the close icon to the left edge and the Cek
    // status button to the right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, "Tutup", tint = SbInk) }
        Column(Modifier.weight(1f)) {
            Text("Bayar ${invoice.nomor}", color = SbInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text(formatRp(invoice.nominal), color = RalmelinColors.Slate500, fontSize = 12.sp)
        }
        TextButton(onClick = onCheckStatus) { Text("Cek status", color = SbPop, fontWeight = FontWeight.Bold) }
    }
}

/**
 * The page state is remembered here. loading guards loadSubscription, while busy guards the
 * payment actions and billing verification and disables their buttons. onPaid is passed to
 * loadSubscription as the store callback, so it receives the store from every successful load, not
 * only after a payment.
 */
@Composable
fun SubscriptionScreen(api: RalmelinApi, showSubscribeBanner: Boolean, onBack: () -> Unit, onPaid: (StoreDto) -> Unit, onRefresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val loading = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val data = remember { mutableStateOf<SubscriptionResponse?>(null) }
    val activeQrisModal = remember { mutableStateOf<SubInvoiceDto?>(null) }
    val bannerMsg = remember { mutableStateOf("") }
    val bannerIsError = remember { mutableStateOf(false) }
    // Filled by billing.connect with the price text that Google Play reports; the price chip in
    // the Google Play card reads it.
    val gpPriceText = remember { mutableStateOf<String?>(null) }
    // Zero matches no package's months, so until the user taps one, the first package in the
    // pricing list counts as chosen.
    val months = remember { mutableStateOf(0) }
    val voucherCode = remember { mutableStateOf("") }

    // Defaults to force = true so that refreshes after actions are not dropped. Only the first
    // load and the header refresh pass false.
    fun reload(force: Boolean = true) =
        loadSubscription(scope, api, loading, error, data, onPaid, activeQrisModal, bannerMsg, bannerIsError, force)

    // One action of the page: its answer goes to the banner, and a success reloads the subscription.
    fun act(fallback: String, call: suspend () -> Response<SubActionResponse>, onOk: (SubActionResponse) -> Unit = {}) {
        // A second tap while an action runs is ignored here, on top of the buttons being disabled
        // through !busy.value.
        if (busy.value) return
        scope.launch {
            busy.value = true
            try {
                val res = call()
                val body = res.body()
                // The safe call with == true also covers a missing body, which then falls into the
                // error branch.
                if (res.isSuccessful && body?.ok == true) {
                    onOk(body)
                    showNotice(bannerMsg, bannerIsError, body.message ?: "Berhasil.")
                    // Reloading after success pulls the new invoice, status or voucher result from
                    // the server instead of patching data locally.
                    reload()
                } else showNotice(bannerMsg, bannerIsError, extractErrorMessage(res, "$fallback (${res.code()})."), true)
            } catch (e: Exception) {
                showNotice(bannerMsg, bannerIsError, "Koneksi bermasalah: ${e.message}", true)
            } finally {
                busy.value = false
            }
        }
    }

    // Created once per screen instance. A reported purchase is checked with the server in a new
    // coroutine on the screen's scope, and billing messages always show as error banners.
    val billing = remember {
        PlayBillingManager(ctx, onPurchased = { productId, token, orderId ->
            scope.launch { verifyGooglePlayPurchase(api, productId, token, orderId, busy, data, onPaid, bannerMsg, bannerIsError) }
        }, onMessage = { showNotice(bannerMsg, bannerIsError, it, true) })
    }
    // Ties the billing manager's lifetime to this screen through BillingDisposableEffect, keyed on
    // the remembered instance.
    DisposableEffect(billing) { BillingDisposableEffect(billing) }
    val gp = data.value?.googlePlay
    // Connects only when Google Play is enabled. The effect re-runs when the product or base plan
    // id changes, but not when only the enabled flag changes.
    LaunchedEffect(gp?.productId, gp?.basePlanId) { if (gp != null && gp.enabled) billing.connect(gp.productId, gp.basePlanId, gpPriceText) }

    // The transfer invoice is read when the picker returns, not when it was launched. A cancelled
    // pick (null uri), or no open transfer at that moment, uploads nothing.
    val proofPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val invoice = data.value?.activeTransfer
        if (uri != null && invoice != null) scope.launch {
            uploadSubscriptionProof(ctx, uri, api, invoice.id, busy, bannerMsg, bannerIsError, scope, loading, error, data, onPaid, activeQrisModal)
        }
    }

    // The first load is not forced, so it is skipped if a load is already running.
    LaunchedEffect(Unit) { reload(force = false) }

    Column(Modifier.fillMaxSize().background(SbCanvas)) {
        // The header refresh calls the caller's onRefresh and then an unforced reload, which is
        // dropped while a load is still running.
        AdminSubpageHeader("Langganan", "Masa aktif & pembayaran", onBack, onRefresh = { onRefresh(); reload(force = false) })
        val d = data.value
        when {
            // Retrying from the error box forces the load.
            d == null && error.value.isNotEmpty() -> AdminErrorBox(error.value) { reload() }
            d == null -> AdminLoadingBox()
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AdminNoticeBanner(bannerMsg.value, bannerIsError.value) { bannerMsg.value = "" }
                if (showSubscribeBanner) {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = SbInk) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Masa aktif toko sudah habis", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                            Text("Perpanjang langganan untuk membuka kembali kasir, pesanan dan produk.", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                        }
                    }
                }
                SubStatusCard(d)
                val packages = d.pricing.packages
                // For example, with packages of 1, 3 and 12 months and months.value 12, the
                // 12-month package is chosen. With months.value 0, the 1-month package listed
                // first is chosen. With an empty list, chosen is null and the pay buttons are not
                // shown.
                val chosen = packages.firstOrNull { it.months == months.value } ?: packages.firstOrNull()
                AdminSectionCard {
                    SubTitle("Pilih paket")
                    packages.forEach { p ->
                        val selected = p == chosen
                        Surface(
                            Modifier.fillMaxWidth().padding(top = 8.dp).clickable { months.value = p.months },
                            shape = RoundedCornerShape(16.dp),
                            color = if (selected) SbPopSoft else Color.White,
                            border = BorderStroke(1.dp, if (selected) SbPop else RalmelinColors.Border),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(p.label, color = SbInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    // A non-blank note wins over the savings line. Savings of zero
                                    // or less show nothing; any positive amount shows "Hemat"
                                    // followed by formatRp of it.
                                    val extra = p.note?.takeIf { it.isNotBlank() } ?: p.savings.takeIf { it > 0 }?.let { "Hemat ${formatRp(it)}" }
                                    if (extra != null) Text(extra, color = RalmelinColors.Green700, fontSize = 11.sp)
                                }
                                Text(formatRp(p.price), color = SbInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                            }
                        }
                    }
                    if (chosen != null) {
                        SubButton("Bayar via transfer", !busy.value) {
                            // The request body carries only the chosen package's month count under
                            // the key "bulan".
                            act("Gagal membuat invoice", { api.subscriptionInvoice(mapOf("bulan" to chosen.months)) })
                        }
                        if (d.paymentMethods.qrisEnabled) SubButton("Bayar via QRIS", !busy.value, outlined = true) {
                            // On success, the returned invoice is put into activeQrisModal before
                            // the reload, so the payment dialog opens straight away.
                            act("Gagal membuat QRIS", { api.subscriptionQris(mapOf("bulan" to chosen.months)) }) { activeQrisModal.value = it.invoice }
                        }
                    }
                }
                d.activeTransfer?.let { inv ->
                    AdminSectionCard {
                        SubTitle("Invoice transfer ${inv.nomor}")
                        Text("Transfer tepat ${formatRp(inv.nominal)}", color = SbPop, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 6.dp))
                        // Shows the invoice's month count, its base amount and the unique code
                        // together with the exact total asked for above.
                        InfoLine("${inv.bulan} bulan ${formatRp(inv.baseAmount)} + kode unik ${inv.uniqueCode}")
                        InfoLine("Bank", d.paymentMethods.bankName)
                        InfoLine("No. rekening", d.paymentMethods.bankNumber)
                        InfoLine("Atas nama", d.paymentMethods.bankHolder)
                        inv.expiresAtLabel?.let { InfoLine("Bayar sebelum", it) }
                        InfoLine(if (inv.hasProof) "Bukti terkirim, menunggu konfirmasi." else "Belum ada bukti transfer.")
                        // The picker is limited to image MIME types, and its result handling is in
                        // proofPicker above.
                        SubButton(if (inv.hasProof) "Ganti bukti transfer" else "Unggah bukti transfer", !busy.value) { proofPicker.launch("image/*") }
                        SubButton("Batalkan invoice", !busy.value, outlined = true) {
                            act("Gagal membatalkan invoice", { api.subscriptionInvoiceCancel(inv.id) })
                        }
                    }
                }
                d.activeQris?.let { inv ->
                    AdminSectionCard {
                        SubTitle("QRIS ${inv.nomor}")
                        InfoLine("Total", formatRp(inv.nominal))
                        inv.expiresAtLabel?.let { InfoLine("Bayar sebelum", it) }
                        // This button stays enabled while busy, because opening the dialog sends
                        // no request.
                        SubButton("Buka halaman bayar", true) { activeQrisModal.value = inv }
                    }
                }
                AdminSectionCard {
                    SubTitle("Punya kode voucher?")
                    OutlinedTextField(
                        voucherCode.value, { voucherCode.value = it.uppercase().trim() },
                        Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Kode voucher") }, singleLine = true,
                    )
                    SubButton("Pakai voucher", !busy.value && voucherCode.value.isNotBlank()) {
                        // The field is cleared only on success; a rejected code stays in the field
                        // for editing.
                        act("Gagal memakai voucher", { api.subscriptionVoucher(mapOf("kode" to voucherCode.value)) }) { voucherCode.value = "" }
                    }
                }
                if (gp != null && gp.enabled) {
                    AdminSectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                SubTitle("Google Play")
                                InfoLine("Langganan ${gp.periodMonths} bulan lewat akun Google Play.")
                            }
                            Surface(shape = RoundedCornerShape(999.dp), color = SbPopSoft) { GpPriceLabel(gpPriceText)() }
                        }
                        SubButton("Langganan via Google Play", !busy.value, outlined = true) {
                            (ctx as? Activity)?.let { billing.launchPurchase(it, gp.basePlanId) }
                        }
                    }
                }
                if (d.history.isNotEmpty()) AdminSectionCard {
                    SubTitle("Riwayat pembayaran")
                    d.history.forEach { SubHistoryRow(it) }
                }
            }
        }
    }

    // pageLoading is remembered per invoice id, so switching to another invoice starts with a
    // fresh loading flag.
    activeQrisModal.value?.let { invoice ->
        val pageLoading = remember(invoice.id) { mutableStateOf(true) }
        Dialog(onDismissRequest = { activeQrisModal.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = Color.White) {
                // Cek status runs a forced reload. Through loadSubscription, that either swaps in
                // the server's current QRIS invoice or closes this dialog.
                InAppPaymentWebDialogContent({ activeQrisModal.value = null }, { reload() }, ctx, invoice, pageLoading)()
            }
        }
    }
}

/** Status card: badge, summary, days left, expiry, trial progress and the plan's usage. */
@Composable
private fun SubStatusCard(d: SubscriptionResponse) {
    val st = d.status
    // "ok" maps to green and "warn" or "warning" to amber. Every other level, unknown ones
    // included, gets the red badge.
    val (badgeBg, badgeFg) = when (st.level) {
        "ok" -> RalmelinColors.Green50 to RalmelinColors.Green700
        "warn", "warning" -> RalmelinColors.Amber50 to RalmelinColors.Amber700
        else -> RalmelinColors.Red50 to RalmelinColors.Red600
    }
    AdminSectionCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Status langganan", Modifier.weight(1f), color = SbInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Surface(shape = RoundedCornerShape(999.dp), color = badgeBg) { SubStatusBadge(st, badgeFg)() }
        }
        if (st.summaryText.isNotBlank()) Text(st.summaryText, color = RalmelinColors.Slate700, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        // A status with no expiry still shows the days left and the expiry label if the server
        // sends them.
        if (!st.hasExpiry) InfoLine("Tanpa batas waktu")
        st.daysLeft?.let { InfoLine("Sisa", "$it hari") }
        st.expiresAtLabel?.let { InfoLine("Berlaku sampai", it) }
        st.trialPercent?.let { percent ->
            InfoLine("Masa coba ${st.trialDays} hari", "$percent% terpakai")
            // The percent is scaled to 0..1 for the bar, so 40 becomes 0.4.
            LinearProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                color = SbPop,
                trackColor = RalmelinColors.SurfaceMuted,
            )
        }
        val u = d.usage
        InfoLine("Produk", "${u.productsCount} / ${u.maxProducts}")
        InfoLine("Foto", "${u.photosUsed} / ${u.maxTotalPhotos}")
        InfoLine("Penyimpanan", "${megabytes(u.storageBytes)} / ${megabytes(u.quotaBytes)}")
    }
}

/**
 * Divides by 1 048 576, so 5 242 880 bytes prints as "5.0 MB". Locale.US keeps the decimal point a
 * dot whatever the device locale.
 */
private fun megabytes(bytes: Long) = String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))

@Composable
private fun SubHistoryRow(item: SubHistoryItemDto) {
    // "lunas" and "terpakai" get green, "menunggu" and "diperiksa" get amber, and any other status
    // gets muted grey.
    val (bg, fg) = when (item.status) {
        "lunas", "terpakai" -> RalmelinColors.Green50 to RalmelinColors.Green700
        "menunggu", "diperiksa" -> RalmelinColors.Amber50 to RalmelinColors.Amber700
        else -> RalmelinColors.SurfaceMuted to RalmelinColors.Slate600
    }
    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${item.nomor} · ${formatRp(item.nominal)}", color = SbInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("${item.bulan} bulan · ${item.metode} · ${item.createdAt}", color = RalmelinColors.Slate500, fontSize = 11.sp)
            // The reason line is drawn in red, and only when it is not blank.
            if (item.reason.isNotBlank()) Text(item.reason, color = RalmelinColors.Red600, fontSize = 11.sp)
        }
        Surface(shape = RoundedCornerShape(999.dp), color = bg) { HistoryStatusLabel(item, fg)() }
    }
}

@Composable
private fun SubTitle(text: String) {
    Text(text, color = SbInk, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun SubButton(label: String, enabled: Boolean, outlined: Boolean = false, onClick: () -> Unit) {
    val modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
    if (outlined) {
        OutlinedButton(onClick, modifier, enabled, RoundedCornerShape(999.dp), border = BorderStroke(1.dp, SbInk)) {
            Text(label, color = SbInk, fontWeight = FontWeight.Bold)
        }
    } else {
        Button(onClick, modifier, enabled, RoundedCornerShape(999.dp), ButtonDefaults.buttonColors(containerColor = SbInk)) {
            Text(label, fontWeight = FontWeight.Bold)
        }
    }
}
