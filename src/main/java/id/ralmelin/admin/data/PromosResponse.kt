/*
 * Wraps a promo listing reply: an ok flag plus promo, flash sale and product lists.
 */
package id.ralmelin.admin.data

data class PromosResponse(
    val ok: Boolean = false,
    val promos: List<PromoCodeDto> = emptyList(),
    val flashes: List<FlashSaleDto> = emptyList(),
    val products: List<SimpleProductDto> = emptyList(),
)
