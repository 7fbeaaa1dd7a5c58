/*
 * Holds one product's stock result by id; stok may be null, and the sold-out and low-stock flags
 * default to false.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class ProductStockResponse(
    val ok: Boolean = false,
    val id: Int = 0,
    val stok: Int? = null,
    @SerializedName("is_sold_out") val isSoldOut: Boolean = false,
    @SerializedName("low_stock") val lowStock: Boolean = false
)
