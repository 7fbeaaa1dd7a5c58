/*
 * Minimal product record whose defaults allow every field to be absent, and its price is held as a
 * Long.
 */
package id.ralmelin.admin.data

data class SimpleProductDto(
    val id: Int = 0,
    val name: String = "",
    val price: Long = 0L
)
