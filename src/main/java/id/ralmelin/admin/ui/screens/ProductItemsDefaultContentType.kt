package id.ralmelin.admin.ui.screens

/**
 * Gives every item a null content type.
 */
object ProductItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
