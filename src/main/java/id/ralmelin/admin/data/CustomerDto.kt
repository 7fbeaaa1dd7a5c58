package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-argument constructor and any missing key
 * keeps its value here.
 */
data class CustomerDto(
    val id: Int = 0,
    val name: String = "Pelanggan",
    val phone: String = "",
    @SerializedName("pretty_phone") val prettyPhone: String = "",
    @SerializedName("wa_clean") val waClean: String = "",
    @SerializedName("orders_count") val ordersCount: Int = 0,
    val spent: Long = 0L,
    val note: String = "",
    @SerializedName("last_order_at") val lastOrderAt: String = "",
    @SerializedName("last_order_ago") val lastOrderAgo: String = ""
)
