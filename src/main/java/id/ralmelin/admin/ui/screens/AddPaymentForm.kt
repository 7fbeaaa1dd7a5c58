/*
 * Renders the in-place form for adding one checkout payment method, choosing between a static QRIS
 * upload layout and a bank or e-wallet account layout from the value in newPayKindState. Every
 * piece of screen state comes in through the constructor as a MutableState, so the form reads and
 * writes the same holders the surrounding screen uses and keeps no state of its own. Typed text
 * goes straight back into those holders. Each save button builds a string map describing the new
 * method and passes it, with all the shared holders, to saveCheckout. The QRIS payload and
 * merchant name are only read here, so they have to be filled in by whatever handles the result of
 * qrisPicker.
 */
package id.ralmelin.admin.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.CheckoutDeliveryDto
import id.ralmelin.admin.data.CheckoutPaymentDto
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.UniqueCodeDto
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.CoroutineScope

/** Form tambah metode pembayaran checkout: QRIS statis atau rekening/e-wallet. */
class AddPaymentForm(
    private val qrisPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val api: RalmelinApi,
    private val newPayKindState: MutableState<String>,
    private val showAddPaymentState: MutableState<Boolean>,
    private val newQrisPayloadState: MutableState<String>,
    private val newQrisMerchantState: MutableState<String>,
    private val newPayLabelState: MutableState<String>,
    private val newPayNoteState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val deliveriesState: MutableState<List<CheckoutDeliveryDto>>,
    private val paymentsState: MutableState<List<CheckoutPaymentDto>>,
    private val deletedCustomIdsState: MutableState<Set<String>>,
    private val textsState: MutableState<Map<String, String>>,
    private val showNoteState: MutableState<Boolean>,
    private val showPromoState: MutableState<Boolean>,
    private val accentState: MutableState<String>,
    private val buttonShapeState: MutableState<String>,
    private val uniqueCodeState: MutableState<UniqueCodeDto>,
    private val logoBarUrlState: MutableState<String>,
    private val logoHomeUrlState: MutableState<String>,
    private val hasLogoBarState: MutableState<Boolean>,
    private val hasLogoHomeState: MutableState<Boolean>,
    private val noticeState: MutableState<String>,
    private val noticeIsErrorState: MutableState<Boolean>,
    private val newPayBankState: MutableState<String>,
    private val newPayNoState: MutableState<String>,
    private val newPayNameState: MutableState<String>,
) {
    // Declared as an operator invoke, so an instance can be called like a function inside a
    // Column. The states below are read through property delegates, so Compose recomposes this
    // form whenever any of them changes.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Bound with val because this form only reads the kind and never switches between the QRIS
        // and bank layouts itself.
        val newPayKind by newPayKindState
        // Bound with var because the close button writes false into this shared holder.
        var showAddPayment by showAddPaymentState
        // Payload and merchant are read-only here and never assigned by this form. They drive the
        // QRIS ready check, the upload button text and the confirmation box.
        val newQrisPayload by newQrisPayloadState
        val newQrisMerchant by newQrisMerchantState
        // The label holder backs the label field in both layouts, so text typed in one layout is
        // still there if the kind changes.
        var newPayLabel by newPayLabelState
        var newPayNote by newPayNoteState
        // While savingState is true, both save buttons are disabled, which blocks a second submit
        // while a save is under way.
        val saving by savingState
        // Bank, account number and holder name are written only by the text fields of the bank
        // layout.
        var newPayBank by newPayBankState
        var newPayNo by newPayNoState
        var newPayName by newPayNameState
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title follows the same kind check as the layout below, so the heading and the
            // fields always match.
            Text(
                if (newPayKind == "qris") "Upload QRIS Statis (Auto Dinamis)" else "Tambah Rekening Baru",
                color = ApInk, fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // This handler only flips showAddPayment to false. It does not clear any typed value
            // in the shared holders.
            TextButton(onClick = { showAddPayment = false }) { Text("Tutup") }
        }
        // The comparison is exact and case-sensitive, so only the string "qris" selects this
        // branch. Any other value falls through to the bank layout.
        if (newPayKind == "qris") {
            // Form khusus QRIS
            Text(
                "Upload gambar/screenshot QRIS statis toko Anda. Saat customer checkout lewat link pembayaran QRIS toko, nominal otomatis terisi dinamis.",
                color = RalmelinColors.Slate500,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = { qrisPicker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ApInk,
                )
            ) {
                // Once a payload is present, the button gains a leading glyph and its text changes
                // to a re-upload prompt.
                if (newQrisPayload.isNotBlank()) {
                    Text("\u2713", color = Color(0xFF52C41A), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                }
                Text(if (newQrisPayload.isNotBlank()) "Upload Ulang QRIS" else "Klik untuk Upload / Jepret QRIS Toko")
            }
            // The confirmation box appears only when a payload is present. The merchant line
            // inside it also needs a non-blank merchant, so a payload without a merchant shows
            // only the heading.
            if (newQrisPayload.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFE8F8EE),
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text("QR terbaca", color = Color(0xFF0F8D3E), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                        if (newQrisMerchant.isNotBlank()) {
                            Text(newQrisMerchant, color = Color(0xFF14532D), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The label is required by the ready check below. It is sent under the key label after
            // trimming.
            OutlinedTextField(
                value = newPayLabel,
                onValueChange = { newPayLabel = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label QRIS (mis. GOPAY / SHOPEEPAY / QRIS Dinamis)") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The note is optional and not part of the ready check. A blank note goes out as an
            // empty string after trimming.
            OutlinedTextField(
                value = newPayNote,
                onValueChange = { newPayNote = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Catatan untuk customer (opsional)") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The button is ready only when three conditions hold together: no save in progress, a
            // non-blank label and a non-blank payload. The merchant name is not required. For
            // example, label "GOPAY" with an empty payload keeps the button disabled.
            val qrisReady = !saving && newPayLabel.isNotBlank() && newQrisPayload.isNotBlank()
            // Values are trimmed before sending, so a label of "  GOPAY " goes out as "GOPAY".
            // Because the ready check used isNotBlank, the trimmed label and payload were
            // non-empty when it ran. saveCheckout gets the same holders as in the bank branch and
            // only the payment map differs, so any new holder has to be added to both calls.
            Button(
                onClick = {
                    val qrisLabel = newPayLabel.trim()
                    val params =
                        mapOf<String, String>(
                            "kind" to "qris",
                            "label" to qrisLabel,
                            "qr_payload" to newQrisPayload.trim(),
                            "note" to newPayNote.trim()
                        )
                    saveCheckout(
                        scope = scope,
                        api = api,
                        saving = savingState,
                        deliveries = deliveriesState,
                        payments = paymentsState,
                        deletedCustomIds = deletedCustomIdsState,
                        texts = textsState,
                        showNote = showNoteState,
                        showPromo = showPromoState,
                        accent = accentState,
                        buttonShape = buttonShapeState,
                        uniqueCode = uniqueCodeState,
                        logoBarUrl = logoBarUrlState,
                        logoHomeUrl = logoHomeUrlState,
                        hasLogoBar = hasLogoBarState,
                        hasLogoHome = hasLogoHomeState,
                        notice = noticeState,
                        noticeIsError = noticeIsErrorState,
                        showAddPayment = showAddPaymentState,
                        newPayLabel = newPayLabelState,
                        newPayBank = newPayBankState,
                        newPayNo = newPayNoState,
                        newPayName = newPayNameState,
                        newPayNote = newPayNoteState,
                        newQrisPayload = newQrisPayloadState,
                        newQrisMerchant = newQrisMerchantState,
                        payment = params
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = qrisReady,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ApPop),
            ) {
                Text("Simpan QRIS Statis")
            }
        } else {
            // Form rekening/e-wallet biasa
            Spacer(Modifier.height(4.dp))
            // This field writes to the same label holder as the QRIS layout's label field.
            OutlinedTextField(
                value = newPayLabel,
                onValueChange = { newPayLabel = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Label (mis. BCA / GOPAY)") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The bank name is optional because it is not in the ready check, so it can be sent as
            // an empty string.
            OutlinedTextField(
                value = newPayBank,
                onValueChange = { newPayBank = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Bank / e-wallet") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The account number is required by the ready check. A value of only spaces counts as
            // blank and keeps the button disabled.
            OutlinedTextField(
                value = newPayNo,
                onValueChange = { newPayNo = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nomor rekening / HP") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(6.dp))
            // The holder name is optional, like the bank name, and is sent trimmed under
            // account_name.
            OutlinedTextField(
                value = newPayName,
                onValueChange = { newPayName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Atas nama") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The button is ready when no save is in progress, the label is non-blank and the
            // account number is non-blank. The bank and holder name may stay blank. For example,
            // label "BCA" with number "  " stays disabled, while label "BCA" with number "123" and
            // every other field empty is enabled.
            val bankReady = !saving && newPayLabel.isNotBlank() && newPayNo.isNotBlank()
            // This map uses kind "bank" and carries bank, account_no and account_name in place of
            // qr_payload. The note comes from the shared note holder. Every value is trimmed the
            // same way as in the QRIS branch. This button has no fillMaxWidth modifier, so it
            // sizes to its content.
            Button(
                onClick = {
                    val bankParams =
                        mapOf<String, String>(
                            "kind" to "bank",
                            "label" to newPayLabel.trim(),
                            "bank" to newPayBank.trim(),
                            "account_no" to newPayNo.trim(),
                            "account_name" to newPayName.trim(),
                            "note" to newPayNote.trim()
                        )
                    saveCheckout(
                        scope = scope,
                        api = api,
                        saving = savingState,
                        deliveries = deliveriesState,
                        payments = paymentsState,
                        deletedCustomIds = deletedCustomIdsState,
                        texts = textsState,
                        showNote = showNoteState,
                        showPromo = showPromoState,
                        accent = accentState,
                        buttonShape = buttonShapeState,
                        uniqueCode = uniqueCodeState,
                        logoBarUrl = logoBarUrlState,
                        logoHomeUrl = logoHomeUrlState,
                        hasLogoBar = hasLogoBarState,
                        hasLogoHome = hasLogoHomeState,
                        notice = noticeState,
                        noticeIsError = noticeIsErrorState,
                        showAddPayment = showAddPaymentState,
                        newPayLabel = newPayLabelState,
                        newPayBank = newPayBankState,
                        newPayNo = newPayNoState,
                        newPayName = newPayNameState,
                        newPayNote = newPayNoteState,
                        newQrisPayload = newQrisPayloadState,
                        newQrisMerchant = newQrisMerchantState,
                        payment = bankParams
                    )
                },
                enabled = bankReady,
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ApInk),
            ) { Text("+ Tambah Pembayaran") }
        }
    }
}
