/*
 * Holds one selectable option choice with its name and price.
 */
package id.ralmelin.admin.data

data class ProductOptionChoiceDto(
    val name: String = "",
    val price: Long = 0L
)
