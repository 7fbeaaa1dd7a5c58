/*
 * Outcome flag plus optional message and invoice; ok defaults to false.
 */
package id.ralmelin.admin.data

data class SubActionResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val invoice: SubInvoiceDto? = null,
)
