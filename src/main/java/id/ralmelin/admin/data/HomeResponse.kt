/*
 * Gathers a response of nested DTOs and lists into one object that Gson reads.
 */
package id.ralmelin.admin.data

import com.google.gson.annotations.SerializedName

/**
 * If keys are absent, ok reads false, store and subscription are null, and kpi and alerts get
 * fresh default instances.
 */
data class HomeResponse(
    val ok: Boolean = false,
    val greeting: String = "",
    @SerializedName("date_label") val dateLabel: String = "",
    val store: StoreDto? = null,
    val subscription: SubscriptionDto? = null,
    val kpi: KpiDto = KpiDto(),
    val alerts: AlertsDto = AlertsDto(),
    val days: List<DayStatDto> = emptyList(),
    val top: List<TopProductDto> = emptyList()
)
