/*
 * Series item of integer counts plus a Long revenue, all defaulting to zero.
 */
package id.ralmelin.admin.data

data class StatsSeriesItemDto(
    val d: String = "",
    val v: Int = 0,
    val pv: Int = 0,
    val c: Int = 0,
    val k: Int = 0,
    val f: Int = 0,
    val o: Int = 0,
    val p: Int = 0,
    val rev: Long = 0L,
)
