/*
 * Builds a POS order request from the checkout state, sends it, and on success clears the cart,
 * stores the cash change and hands the server's order to onOrderCreated. If the call throws
 * anything but a cancellation, a local preview order is built, queued with the same request in
 * OfflineStore, and the checkout is cleared the same way. A reply that is not ok only sets
 * submitErr and leaves the cart in place. The finally block resets submitting on every path,
 * including cancellation.
 */
package id.ralmelin.admin.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import id.ralmelin.admin.data.RalmelinApi
import id.ralmelin.admin.data.OfflineStore
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.OrderItemDto
import id.ralmelin.admin.data.PosOrderItemReq
import id.ralmelin.admin.data.PosOrderRequest
import id.ralmelin.admin.data.extractErrorMessage
import kotlinx.coroutines.CancellationException

/**
 * Kirim pesanan POS. Kalau gagal (misal offline) → simpan ke antrean.
 * Alur tunai: uang pas yang ditandai lunas boleh diantar tanpa isi "uang diterima";
 * kembalian = diterima - total.
 */
internal suspend fun submitPosOrder(
    ctx: Context,
    submitting: MutableState<Boolean>,
    paymentMethod: MutableState<String>,
    markPaid: MutableState<Boolean>,
    grandTotal: Long,
    cashReceivedVal: Long,
    serviceType: MutableState<String>,
    tableNo: MutableState<String>,
    cart: MutableState<Map<String, CartItem>>,
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    discountType: MutableState<String>,
    dVal: Long,
    notes: MutableState<String>,
    lastCashChange: MutableState<Long>,
    showCheckout: MutableState<Boolean>,
    createdOrder: MutableState<OrderDto?>,
    itemsTotal: Long,
    discountAmount: Long,
    submitErr: MutableState<String?>,
    onOrderCreated: (OrderDto) -> Unit,
    api: RalmelinApi,
) {
    try {
        // Only cash sends an amount: what was received if it covers the total, else the total
        // itself when marked paid, else null. With total 50000: received 60000 gives 60000;
        // received 0 with markPaid gives 50000; received 40000 without it gives null.
        val paidCash = if (paymentMethod.value == "cash") {
            when {
                cashReceivedVal >= grandTotal -> cashReceivedVal
                markPaid.value -> grandTotal
                else -> null
            }
        } else null
        // Sent as ref and built from the current millisecond timestamp. An unanswered order is
        // queued as this same request, so the server can tell a resend of an order it stored.
        val invoiceRef = "OFF-" + System.currentTimeMillis()
        val req = PosOrderRequest(
            items = cart.value.values.map {
                PosOrderItemReq(
                    productId = it.product.id,
                    qty = it.qty,
                    note = it.note,
                    selections = it.selections,
                )
            },
            serviceType = serviceType.value,
            tableNo = tableNo.value.takeUnless { it.isBlank() },
            customerName = customerName.value.takeUnless { it.isBlank() },
            customerPhone = customerPhone.value.takeUnless { it.isBlank() },
            paymentMethod = paymentMethod.value,
            cashReceived = paidCash,
            discountType = discountType.value.takeUnless { it.isBlank() },
            discountValue = dVal,
            notes = notes.value.takeUnless { it.isBlank() },
            markPaid = markPaid.value,
            ref = invoiceRef,
        )
        try {
            val resp = api.posOrder(req)
            val body = resp.body()
            val order = body?.order
            if (resp.isSuccessful && body != null && body.ok && order != null) {
                // Change is taken against the server's total and never goes negative: paid 60000
                // against a total of 50000 leaves 10000, and a null or smaller payment leaves 0.
                lastCashChange.value = if (paidCash != null && paidCash > order.total) paidCash - order.total else 0L
                cart.value = emptyMap(); showCheckout.value = false; createdOrder.value = order
                onOrderCreated(order)
            } else {
                // The server's own message wins; otherwise extractErrorMessage falls back to a
                // text with the HTTP code. The cart and dialog are left open for another attempt.
                submitErr.value = body?.message ?: extractErrorMessage(resp, "Gagal membuat pesanan (${resp.code()})")
            }
        } catch (networkError: Exception) {
            // Any exception from the block above but a cancellation lands here, and the order is
            // queued under the ref already sent.
            if (networkError is CancellationException) throw networkError
            // The temporary id comes from the last five digits of the millisecond clock, negated,
            // so it lies in -99999..0; a clock ending in 12345 gives -12345, and the same value
            // comes back every 100 seconds.
            val tempId = -(System.currentTimeMillis() % 100_000).toInt()
            val preview = OrderDto(
                id = tempId,
                invoiceNo = invoiceRef,
                customerName = customerName.value.ifBlank { "Pelanggan Offline" },
                customerPhone = customerPhone.value,
                serviceType = serviceType.value,
                tableNo = tableNo.value,
                paymentMethod = paymentMethod.value,
                paymentLabel = if (paymentMethod.value == "cash") "Tunai" else paymentMethod.value.uppercase(),
                status = if (markPaid.value) "paid" else "pending",
                fulfillmentStatus = "done",
                itemsTotal = itemsTotal,
                discount = discountAmount,
                cashReceived = paidCash ?: 0L,
                total = grandTotal,
                itemsCount = cart.value.values.sumOf { it.qty },
                items = cart.value.values.map {
                    // The line total is unit price times quantity, e.g. 15000 × 3 = 45000.
                    OrderItemDto(it.product.name, it.qty, it.unitPrice, it.unitPrice * it.qty, it.desc)
                },
                notes = notes.value,
                statusLabel = "Menunggu koneksi",
            )
            // Queued before the cart is cleared below; both req and preview already hold lists
            // mapped from it.
            OfflineStore.enqueueOrder(ctx, req, preview)
            // No server total exists offline, so change uses the local grandTotal with the same
            // rule as the online path.
            lastCashChange.value = if (paidCash != null && paidCash > grandTotal) paidCash - grandTotal else 0L
            cart.value = emptyMap(); showCheckout.value = false; createdOrder.value = preview
            android.widget.Toast.makeText(ctx, "Tersimpan offline & akan disinkronkan saat online", android.widget.Toast.LENGTH_LONG).show()
        }
    } finally { submitting.value = false }
}
