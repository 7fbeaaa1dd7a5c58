/*
 * Result of saving a product; product and message may be null.
 */
package id.ralmelin.admin.data

data class ProductSaveResponse(
    val ok: Boolean = false,
    val product: ProductDto? = null,
    val message: String? = null
)
