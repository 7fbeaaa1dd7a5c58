package id.ralmelin.admin.ui.screens

// Maps a list index to the key of the item at that index.
internal class PromosScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number argument throws ClassCastException; an out-of-range index throws too.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
