/*
 * Holds a period option as a key and its display label, the shape listed in StatsResponse.periods.
 */
package id.ralmelin.admin.data

data class StatsPeriodDto(
    val key: String = "",
    val label: String = ""
)
