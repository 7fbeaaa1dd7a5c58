/*
 * Describes one day by key and label, with an on flag and hour ranges.
 */
package id.ralmelin.admin.data

data class DayHoursDto(
    val key: String = "",
    val label: String = "",
    val on: Boolean = true,
    val ranges: List<HourRangeDto> = emptyList()
)
