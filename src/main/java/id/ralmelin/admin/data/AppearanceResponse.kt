/*
 * Models a JSON response with two logo URLs and their flags, checkout settings, an optional store
 * and a message.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * SerializedName binds the snake_case JSON keys to these camelCase properties.
 */
data class AppearanceResponse(
    val ok: Boolean = false,
    @SerializedName("logo_bar_url") val logoBarUrl: String = "",
    @SerializedName("logo_home_url") val logoHomeUrl: String = "",
    @SerializedName("has_logo_bar") val hasLogoBar: Boolean = false,
    @SerializedName("has_logo_home") val hasLogoHome: Boolean = false,
    val checkout: CheckoutConfigDto = CheckoutConfigDto(),
    val store: StoreDto? = null,
    val message: String? = null
)
