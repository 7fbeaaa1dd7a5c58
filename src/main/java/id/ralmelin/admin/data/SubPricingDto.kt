/*
 * Pricing read through Gson; absent keys fall back to 10_000 monthly, 120_000 yearly and no
 * packages.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class SubPricingDto(
    @SerializedName("monthly_price") val monthlyPrice: Long = 10_000,
    @SerializedName("yearly_price") val yearlyPrice: Long = 120_000,
    val packages: List<SubPackageDto> = emptyList(),
)
