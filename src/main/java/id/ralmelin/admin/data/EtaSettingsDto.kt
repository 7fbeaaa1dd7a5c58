/*
 * ETA settings: an on switch and four integers defaulting to 30, 40, 5, 90.
 */
package id.ralmelin.admin.data

data class EtaSettingsDto(
    val on: Boolean = true,
    val normal: Int = 30,
    val large: Int = 40,
    val over: Int = 5,
    val done: Int = 90
)
