/*
 * Gson maps snake_case JSON keys onto order counts and revenue totals, each defaulting to zero.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Revenue values are Long, while order counts, including count30, are Int.
 */
data class KpiDto(
    @SerializedName("orders_today")
    val ordersToday: Int = 0,

    @SerializedName("orders_yesterday")
    val ordersYesterday: Int = 0,

    @SerializedName("revenue_today")
    val revenueToday: Long = 0,

    @SerializedName("revenue_yesterday")
    val revenueYesterday: Long = 0,

    @SerializedName("revenue_month")
    val revenueMonth: Long = 0,

    @SerializedName("count_30")
    val count30: Int = 0,
)
