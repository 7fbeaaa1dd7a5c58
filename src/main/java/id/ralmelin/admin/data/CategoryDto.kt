/*
 * Holds a category key, label and count, each with an empty or zero default.
 */
package id.ralmelin.admin.data

data class CategoryDto(
    val key: String = "",
    val label: String = "",
    val count: Int = 0
)
