/*
 * Carries an ok flag, a nullable customer and message, and orders defaulting to empty.
 */
package id.ralmelin.admin.data

data class CustomerDetailResponse(
    val ok: Boolean = false,
    val customer: CustomerDto? = null,
    val orders: List<OrderDto> = emptyList(),
    val message: String? = null,
)
