/*
 * Carries one package entry for a month count, with a note that may be null.
 */
package id.ralmelin.admin.data

data class SubPackageDto(
    val months: Int = 1,
    val label: String = "",
    val price: Long = 0,
    val savings: Long = 0,
    val note: String? = null,
)
