/*
 * Describes a named group of option choices; type defaults to "single" and both flags to false.
 */
package id.ralmelin.admin.data

data class ProductOptionGroupDto(
    val name: String = "",
    val type: String = "single",
    val required: Boolean = false,
    val qty: Boolean = false,
    val choices: List<ProductOptionChoiceDto> = emptyList()
)
