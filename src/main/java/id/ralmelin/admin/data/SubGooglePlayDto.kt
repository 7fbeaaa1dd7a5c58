/*
 * Google Play product settings, with defaults for product id, base plan, price and period length
 * in months.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class SubGooglePlayDto(
    val enabled: Boolean = true,
    @SerializedName("product_id") val productId: String = "ralmelin_pro_monthly",
    @SerializedName("base_plan_id") val basePlanId: String = "bulanan-10k",
    val price: Long = 10_000L,
    @SerializedName("period_months") val periodMonths: Int = 1,
)
