/*
 * Holds one cart line: a product, its quantity and unit price, plus optional selections, desc and
 * note.
 */
package id.ralmelin.admin.ui.screens

import id.ralmelin.admin.data.PosSelectionReq
import id.ralmelin.admin.data.ProductDto

internal data class CartItem(
    val key: String,
    val product: ProductDto,
    val qty: Int,
    val unitPrice: Long,
    val selections: List<PosSelectionReq> = emptyList(),
    val desc: String = "",
    val note: String = ""
)
