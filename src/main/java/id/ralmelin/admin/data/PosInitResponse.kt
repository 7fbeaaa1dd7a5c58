/*
 * Carries POS start-up data: store, categories, products and table count, defaulting to 12.
 */
package id.ralmelin.admin.data

data class PosInitResponse(
    val ok: Boolean = false,
    val store: StoreDto? = null,
    val categories: List<CategoryDto> = emptyList(),
    val products: List<ProductDto> = emptyList(),
    val tables: Int = 12
)
