/*
 * Maps a list index to its item's key, and the index must be in range.
 */
package id.ralmelin.admin.ui.screens

class ProductItemsKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
