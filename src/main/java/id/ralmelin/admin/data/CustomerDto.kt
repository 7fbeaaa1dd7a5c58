/*
 * Holds one customer record decoded from JSON by Gson, with @SerializedName mapping snake_case
 * keys to camelCase properties, plus a helper that formats counts with Indonesian digit grouping.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName
import java.text.NumberFormat
import java.util.Locale

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and any key missing
 * from the JSON leaves that field at its default.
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
    // Order times are epoch seconds; 0 means no order yet.
    @SerializedName("last_order_at") val lastOrderAt: Long = 0L,
    @SerializedName("last_order_ago") val lastOrderAgo: String = "",
    @SerializedName("first_order_at") val firstOrderAt: Long = 0L,
    @SerializedName("active_orders") val activeOrders: Int = 0,
    val email: String = "",
    @SerializedName("role_type") val roleType: String = "customer",
    @SerializedName("role_label") val roleLabel: String = "Pelanggan",
    @SerializedName("profile_location") val profileLocation: CustomerLocationDto? = null,
    val warnings: Int? = null
) {
    /** Indonesian digit grouping, for example 1200 becomes "1.200". */
    fun fmtNum(n: Int): String = NumberFormat.getInstance(Locale("id", "ID")).format(n)
}
