/*
 * Pairs a product name with a quantity, defaulting to empty and zero.
 */
package id.ralmelin.admin.data

data class TopProductDto(
    val name: String = "",
    val qty: Int = 0
)
