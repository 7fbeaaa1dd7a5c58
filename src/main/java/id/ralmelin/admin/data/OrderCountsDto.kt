/*
 * Per-status order totals. Each field defaults to zero when absent.
 */
package id.ralmelin.admin.data

data class OrderCountsDto(
    val all: Int = 0,
    val pending: Int = 0,
    val waiting: Int = 0,
    val paid: Int = 0,
    val done: Int = 0,
    val cancelled: Int = 0
)
