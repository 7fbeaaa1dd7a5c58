/*
 * Bundles categories, products and summary counts; missing lists default to empty.
 */
package id.ralmelin.admin.data

data class ProductsResponse(
    val ok: Boolean = false,
    val categories: List<CategoryDto> = emptyList(),
    val products: List<ProductDto> = emptyList(),
    val summary: ProductsSummaryDto = ProductsSummaryDto()
)
