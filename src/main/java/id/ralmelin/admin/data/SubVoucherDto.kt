/*
 * Holds one subscription voucher record as Gson reads it from JSON, with snake_case keys mapped
 * through SerializedName.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so any key missing from the JSON leaves an empty string or zero.
 */
data class SubVoucherDto(
    val kode: String = "",
    val jenis: String = "",
    val nilai: Long = 0,
    @SerializedName("hari_ditambah") val hariDitambah: Int = 0,
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    val description: String = "",
    @SerializedName("created_at") val createdAt: String = "",
)
