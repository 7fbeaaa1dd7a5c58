package id.ralmelin.admin.ui.screens

// Maps a list index to the content type of the item at that index.
internal class PromosScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Fractional indices truncate toward zero, so 2.9 reads items[2].
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
