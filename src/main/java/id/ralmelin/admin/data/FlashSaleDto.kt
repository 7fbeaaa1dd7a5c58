/*
 * Describes one flash sale as Gson reads it, holding its schedule fields and a list of
 * FlashItemDto entries.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Times and dates stay strings, and the defaults mean an all-day, active sale with no date bounds.
 */
data class FlashSaleDto(
    val id: Int           = 0,
    val name: String      = "",
    val days: List<Int>   = emptyList(),
    @SerializedName("time_start") val timeStart: String  = "00:00",
    @SerializedName("time_end")   val timeEnd: String    = "23:59",
    @SerializedName("date_from")  val dateFrom: String?  = null,
    @SerializedName("date_to")    val dateTo: String?    = null,
    @SerializedName("is_active")  val isActive: Boolean  = true,
    val items: List<FlashItemDto> = emptyList()
)
