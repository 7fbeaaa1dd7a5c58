/*
 * Counts of products by state: total, sold out, hidden, promo and low stock.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class ProductsSummaryDto(
    val total: Int = 0,
    @SerializedName("sold_out") val soldOut: Int = 0,
    val hidden: Int = 0,
    val promo: Int = 0,
    @SerializedName("low_stock") val lowStock: Int = 0
)
