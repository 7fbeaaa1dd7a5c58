/*
 * Turns a per-item span callback into the index-based form a lazy grid takes, reading the item
 * from the list and passing the span scope through.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PosItemsSpanAt(
    private val itemsCb: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val itemsList: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = itemsCb(scope, itemsList[index])
}
