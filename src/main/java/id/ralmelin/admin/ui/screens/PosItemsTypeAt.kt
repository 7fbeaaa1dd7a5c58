/*
 * Same index-to-item adapter for content type; the callback may return null.
 */
package id.ralmelin.admin.ui.screens

class PosItemsTypeAt(
    private val itemsCb: (Any?) -> Any?,
    private val itemsList: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemsCb(itemsList[index])
}
