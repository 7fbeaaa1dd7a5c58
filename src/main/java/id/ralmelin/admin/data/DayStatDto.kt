/*
 * One labelled day's count n and Long sum, with a flag marking today.
 */
package id.ralmelin.admin.data

data class DayStatDto(
    val label: String = "",
    val n: Int = 0,
    val sum: Long = 0L,
    val today: Boolean = false
)
