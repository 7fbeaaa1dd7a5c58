/*
 * One product entry inside a group, with price stored as Long.
 */
package id.ralmelin.admin.data

data class TvProductItemDto(
    val id: Int = 0,
    val name: String = "",
    val price: Long = 0L,
    val available: Boolean = true,
    val sold: Boolean = false,
)
