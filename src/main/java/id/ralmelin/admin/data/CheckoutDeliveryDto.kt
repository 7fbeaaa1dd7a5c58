/*
 * Describes one delivery option with fee, min, description lines and an address flag; enabled
 * defaults to true.
 */
package id.ralmelin.admin.data

data class CheckoutDeliveryDto(
    val id: String = "",
    val label: String = "",
    val fee: Long = 0,
    val min: Long = 0,
    val desc: List<String> = emptyList(),
    val address: Boolean = false,
    val enabled: Boolean = true
)
