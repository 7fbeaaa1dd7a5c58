/*
 * Request body pairing a product id with a price and an optional quota.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class FlashItemInputReq(
    @SerializedName("product_id") val productId: Int,
    val price: Long,
    val quota: Int? = null
)
