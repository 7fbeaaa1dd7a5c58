package id.ralmelin.admin.ui.screens

/**
 * Returns null for any argument, so every item's content type is null.
 */
internal object PromosScreenItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
