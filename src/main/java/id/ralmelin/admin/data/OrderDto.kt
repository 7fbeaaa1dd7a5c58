/*
 * Holds one order as it is read from JSON, with snake_case keys mapped to camelCase properties
 * through SerializedName. Every property has a default value, so a blank or partial order gets
 * fallbacks such as "Pelanggan", "takeaway", "cash" and "pending". The two computed getters read
 * the stored fields on each call.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class OrderDto(
    val id: Int = 0,
    val code: String = "",
    @SerializedName("invoice_no") val invoiceNo: String = "",
    @SerializedName("customer_name") val customerName: String = "Pelanggan",
    @SerializedName("customer_phone") val customerPhone: String = "",
    @SerializedName("service_type") val serviceType: String = "takeaway",
    @SerializedName("delivery_label") val deliveryLabel: String = "",
    @SerializedName("table_no") val tableNo: String = "",
    val address: String = "",
    @SerializedName("payment_method") val paymentMethod: String = "cash",
    @SerializedName("payment_label") val paymentLabel: String = "Tunai",
    val status: String = "pending",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("fulfillment_status") val fulfillmentStatus: String = "new",
    @SerializedName("fulfillment_label") val fulfillmentLabel: String = "Belum diproses",
    @SerializedName("items_total") val itemsTotal: Long = 0,
    @SerializedName("delivery_fee") val deliveryFee: Long = 0,
    val discount: Long = 0,
    @SerializedName("cash_received") val cashReceived: Long = 0,
    val total: Long = 0,
    @SerializedName("items_count") val itemsCount: Int = 0,
    val items: List<OrderItemDto> = emptyList(),
    val notes: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("created_ago") val createdAgo: String = "",
) {
    /**
     * Falls back to code only when invoiceNo is empty or whitespace; for example invoiceNo "" and
     * code "A12" give "A12".
     */
    val displayCode: String get() = if (invoiceNo.isBlank()) code else invoiceNo
    /**
     * Change owed on cash payment: cashReceived 50000 and total 42500 give 7500, while any amount
     * at or below total gives 0, never a negative value.
     */
    val changeAmount: Long get() = if (cashReceived > total) cashReceived - total else 0
}
