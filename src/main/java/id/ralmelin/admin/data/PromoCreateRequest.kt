/*
 * Carries the fields sent to create a promo code, keyed the same way as PromoCodeDto.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Lacks id, usedCount and isActive, and has no defaults, so every field must be passed; all but
 * name, code and discountType accept null.
 */
data class PromoCreateRequest(
    val name: String,
    val code: String,
    @SerializedName("discount_type") val discountType: String,
    val value: Long?,
    @SerializedName("max_discount") val maxDiscount: Long?,
    @SerializedName("min_spend") val minSpend: Long?,
    @SerializedName("quota_total") val quotaTotal: Int?,
    @SerializedName("quota_per_phone") val quotaPerPhone: Int?,
    @SerializedName("starts_at") val startsAt: String?,
    @SerializedName("ends_at") val endsAt: String?,
)
