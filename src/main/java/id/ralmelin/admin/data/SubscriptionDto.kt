package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Status langganan.
 */
data class SubscriptionDto(
    @SerializedName("days_left") val daysLeft: Int? = null,
    val paid: Boolean = false,
    val level: String = "ok",
    val text: String = "",
)
