/*
 * Describes a store for Gson, mapping snake_case JSON keys onto camelCase properties.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and missing JSON
 * keys keep these values.
 */
data class StoreDto(
    val id: Int = 0,
    val name: String = "Ralmelin",
    val slug: String = "",
    val template: String = "fnb",
    @SerializedName("logo_url") val logoUrl: String = "",
    val phone: String = "",
    val address: String = "",
    @SerializedName("open_time") val openTime: String = "",
    @SerializedName("close_time") val closeTime: String = "",
    @SerializedName("storefront_url") val storefrontUrl: String = "",
    @SerializedName("is_active") val isActive: Boolean = true,
    val expired: Boolean = false,
)
