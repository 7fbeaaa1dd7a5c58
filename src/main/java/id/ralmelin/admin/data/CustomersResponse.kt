/*
 * Wraps a customer list with a success flag and a total count.
 */
package id.ralmelin.admin.data

data class CustomersResponse(
    val ok: Boolean = false,
    val total: Int = 0,
    val customers: List<CustomerDto> = emptyList()
)
