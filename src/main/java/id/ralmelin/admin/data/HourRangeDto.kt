/*
 * Pairs two time strings, o defaulting to 08:00 and c to 21:00.
 */
package id.ralmelin.admin.data

data class HourRangeDto(
    val o: String = "08:00",
    val c: String = "21:00"
)
