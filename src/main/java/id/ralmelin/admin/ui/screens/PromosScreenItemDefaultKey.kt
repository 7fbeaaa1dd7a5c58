package id.ralmelin.admin.ui.screens

/**
 * Returns null for any argument, so every item's key is null.
 */
internal object PromosScreenItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
