/*
 * Product entry with a name and two integer counts, defaulting to empty or zero.
 */
package id.ralmelin.admin.data

data class StatsTopProductDto(
    val name: String = "",
    val n: Int = 0,
    val u: Int = 0,
)
