/*
 * Carries a Google Play product id and purchase token, plus an order id that defaults to null.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class GooglePlayVerifyRequest(
    @SerializedName("product_id") val productId: String,
    @SerializedName("purchase_token") val purchaseToken: String,
    @SerializedName("order_id") val orderId: String? = null,
)
