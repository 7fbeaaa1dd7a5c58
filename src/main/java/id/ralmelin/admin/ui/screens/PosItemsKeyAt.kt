/*
 * Turns a per-item key callback into a lookup by list index.
 */
package id.ralmelin.admin.ui.screens

class PosItemsKeyAt(
    private val itemsCb: (Any?) -> Any,
    private val itemsList: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemsCb(itemsList[index])
}
