/*
 * Holds a store's profile as JSON data: name, brand colour, contact, location, opening hours with
 * an enable switch and a forced-closed flag, and receipt text, mapping snake_case keys through
 * Gson.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and keys missing from
 * the JSON keep these defaults.
 */
data class StoreProfileDto(
    val name: String = "",
    val description: String = "",
    @SerializedName("brand_color") val brandColor: String = "#0ea5e9",
    @SerializedName("whatsapp_number") val whatsappNumber: String = "",
    @SerializedName("location_label") val locationLabel: String = "",
    val address: String = "",
    @SerializedName("maps_url") val mapsUrl: String = "",
    @SerializedName("open_time") val openTime: String = "08:00",
    @SerializedName("close_time") val closeTime: String = "21:00",
    @SerializedName("hours_enabled") val hoursEnabled: Boolean = false,
    @SerializedName("force_closed") val forceClosed: Boolean = false,
    @SerializedName("receipt_top") val receiptTop: String = "",
    @SerializedName("receipt_bottom") val receiptBottom: String = "",
    @SerializedName("footer_allowed") val footerAllowed: Boolean = true,
)
