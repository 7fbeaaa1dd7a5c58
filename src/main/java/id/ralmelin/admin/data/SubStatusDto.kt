package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * Detail status subscribe.
 */
data class SubStatusDto(
    @SerializedName("has_expiry") val hasExpiry: Boolean = true,
    val expired: Boolean = false,
    val paid: Boolean = false,
    val yearly: Boolean = false,
    @SerializedName("days_left") val daysLeft: Int? = null,
    @SerializedName("expires_at_label") val expiresAtLabel: String? = null,
    val badge: String = "",
    val level: String = "ok",
    @SerializedName("summary_text") val summaryText: String = "",
    @SerializedName("trial_days") val trialDays: Int = 30,
    @SerializedName("trial_percent") val trialPercent: Int? = null,
)
