/*
 * Holds a string key k with an integer count n, the shape StatsResponse uses for sources and
 * devices.
 */
package id.ralmelin.admin.data

data class StatsKeyCountDto(
    val k: String = "",
    val n: Int = 0
)
