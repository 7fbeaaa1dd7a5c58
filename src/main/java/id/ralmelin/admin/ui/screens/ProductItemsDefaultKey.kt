package id.ralmelin.admin.ui.screens

/**
 * Gives every item a null key, so the lazy list keys by position.
 */
object ProductItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
