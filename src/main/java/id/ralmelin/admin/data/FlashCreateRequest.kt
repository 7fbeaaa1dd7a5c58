/*
 * Request body for creating a named flash entry, with snake_case time and date keys.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, and Gson leaves null dateFrom or dateTo out of the JSON unless
 * serializeNulls is set.
 */
data class FlashCreateRequest(
    val name: String,
    val days: List<Int>,
    @SerializedName("time_start") val timeStart: String,
    @SerializedName("time_end") val timeEnd: String,
    @SerializedName("date_from") val dateFrom: String?,
    @SerializedName("date_to") val dateTo: String?,
    val items: List<FlashItemInputReq>
)
