/*
 * Describes one promo code read from JSON; SerializedName maps each snake_case key to its
 * camelCase property, and every property has a default value.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * maxDiscount, both quotas and both date strings are nullable; the other properties are not.
 */
data class PromoCodeDto(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    @SerializedName("discount_type") val discountType: String = "percent",
    val value: Long = 0,
    @SerializedName("max_discount") val maxDiscount: Long? = null,
    @SerializedName("min_spend") val minSpend: Long = 0,
    @SerializedName("quota_total") val quotaTotal: Int? = null,
    @SerializedName("quota_per_phone") val quotaPerPhone: Int? = null,
    @SerializedName("used_count") val usedCount: Int = 0,
    @SerializedName("starts_at") val startsAt: String? = null,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)
