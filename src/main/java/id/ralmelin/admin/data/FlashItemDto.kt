/*
 * Holds one product entry of a flash sale, with snake_case JSON keys mapped onto Kotlin
 * properties.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys keep these values.
 */
data class FlashItemDto(
    @SerializedName("product_id")   val productId: Int        = 0,
    @SerializedName("product_name") val productName: String   = "",
    @SerializedName("normal_price") val normalPrice: Long     = 0,
    @SerializedName("promo_price")  val promoPrice: Long      = 0,
    val quota: Int?                                            = null,
    val sold: Int                                              = 0
)
