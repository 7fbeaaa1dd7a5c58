/*
 * Summarises one order; only customerName reads a differently named JSON key, customer_name.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

data class LatestOrderBrief(
    val id: Int = 0,
    val code: String = "",

    @SerializedName("customer_name")
    val customerName: String = "",

    val total: Long = 0,

    val status: String = "",
)
