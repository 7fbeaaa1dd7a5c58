/*
 * Statistics reply for one period that holds current and previous summaries, a series, source and
 * device counts, hourly values, top products and selectable periods.
 */
package id.ralmelin.admin.data

/**
 * Every field has a default, so missing fields stay empty rather than null; since is the only
 * nullable field.
 */
data class StatsResponse(
    val ok: Boolean = false,
    val key: String = "7",
    val label: String = "7 hari",
    val from: String = "",
    val to: String = "",
    val cur: StatsSummaryDto = StatsSummaryDto(),
    val prev: StatsSummaryDto = StatsSummaryDto(),
    val series: List<StatsSeriesItemDto> = emptyList(),
    val sources: List<StatsKeyCountDto> = emptyList(),
    val devices: List<StatsKeyCountDto> = emptyList(),
    val hours: List<Int> = emptyList(),
    val top: List<StatsTopProductDto> = emptyList(),
    val periods: List<StatsPeriodDto> = emptyList(),
    val since: String? = null,
    val now: String = ""
)
