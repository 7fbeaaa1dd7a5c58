/*
 * Pairs a product with price and quota, both held as strings.
 */
package id.ralmelin.admin.ui.screens

import id.ralmelin.admin.data.SimpleProductDto

internal data class FlashDraftRow(
    val product: SimpleProductDto,
    val price: String,
    val quota: String
)
