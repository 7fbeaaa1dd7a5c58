/*
 * Holds every store setting as one request body, including per-day hours and nested ETA settings,
 * for Gson to serialize.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so callers must supply all values; annotated properties go out under
 * their snake_case keys.
 */
data class StoreSettingsUpdateRequest(
    val name: String,
    val description: String,
    @SerializedName("brand_color") val brandColor: String,
    @SerializedName("whatsapp_number") val whatsappNumber: String,
    @SerializedName("location_label") val locationLabel: String,
    val address: String,
    @SerializedName("maps_url") val mapsUrl: String,
    @SerializedName("hours_enabled") val hoursEnabled: Boolean,
    @SerializedName("force_closed") val forceClosed: Boolean,
    @SerializedName("receipt_top") val receiptTop: String,
    @SerializedName("receipt_bottom") val receiptBottom: String,
    val hours: List<DayHoursDto>,
    val eta: EtaSettingsDto,
)
