/*
 * Models the subscription reply as a Gson-bound data class, with snake_case JSON keys mapped
 * through SerializedName.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so missing keys still parse: nested parts become empty objects, lists
 * become empty, and the store, vouchers and invoices become null.
 */
data class SubscriptionResponse(
    val ok: Boolean = false,
    val store: StoreDto? = null,
    val status: SubStatusDto = SubStatusDto(),
    val usage: SubUsageDto = SubUsageDto(),
    @SerializedName("google_play") val googlePlay: SubGooglePlayDto = SubGooglePlayDto(),
    val pricing: SubPricingDto = SubPricingDto(),
    @SerializedName("payment_methods") val paymentMethods: SubPaymentMethodsDto = SubPaymentMethodsDto(),
    @SerializedName("active_voucher") val activeVoucher: SubVoucherDto? = null,
    val vouchers: List<SubVoucherDto> = emptyList(),
    @SerializedName("active_qris") val activeQris: SubInvoiceDto? = null,
    @SerializedName("active_transfer") val activeTransfer: SubInvoiceDto? = null,
    val history: List<SubHistoryItemDto> = emptyList()
)
