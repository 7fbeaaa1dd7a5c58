package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Metode pembayaran di checkout.
 * - `hasQr`: flag boolean apakah metode ini punya QR.
 * - `qrPayload`: string data QR.
 */
data class CheckoutPaymentDto(
    val id: String = "",
    val label: String = "",
    val type: String = "bank",
    val enabled: Boolean = false,
    val bank: String = "",
    @SerializedName("account_no") val accountNo: String = "",
    @SerializedName("account_name") val accountName: String = "",
    val note: String = "",
    val desc: String = "",
    val custom: Boolean = false,
    @SerializedName("has_qr") val hasQr: Boolean = false,
    @SerializedName("qr_payload") val qrPayload: String = "",
)
