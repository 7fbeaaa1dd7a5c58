/*
 * Holds one invoice record as parsed by Gson, with each snake_case JSON key mapped to its
 * camelCase property through @SerializedName.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and absent JSON fields
 * keep these values, e.g. status stays "menunggu".
 */
data class SubInvoiceDto(
    val id: Int = 0,
    val nomor: String = "",
    val bulan: Int = 1,
    val nominal: Long = 0,
    @SerializedName("base_amount") val baseAmount: Long = 0,
    @SerializedName("unique_code") val uniqueCode: Int = 0,
    val metode: String = "qris",
    val status: String = "menunggu",
    @SerializedName("link_bayar") val linkBayar: String = "",
    @SerializedName("has_proof") val hasProof: Boolean = false,
    @SerializedName("expires_at_label") val expiresAtLabel: String? = null,
)
