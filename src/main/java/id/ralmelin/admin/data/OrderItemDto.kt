/*
 * One line of an order's items, with quantity defaulting to 1.
 */
package id.ralmelin.admin.data

data class OrderItemDto(
    val name: String = "",
    val qty: Int = 1,
    val price: Long = 0,
    val total: Long = 0,
    val note: String = "",
)
