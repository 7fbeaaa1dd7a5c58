/*
 * One history entry; each field defaults to zero, empty text or 1, and two fields map from
 * snake_case keys.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class SubHistoryItemDto(
    val id: Int = 0,
    val nomor: String = "",
    val bulan: Int = 1,
    val nominal: Long = 0L,
    val metode: String = "",
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    val reason: String = "",
    @SerializedName("created_at") val createdAt: String = "",
)
