package id.ralmelin.admin.ui.screens

/** Kunci bawaan untuk item grid: tidak memberi kunci. */
object PosItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no key is given.
     */
    override fun invoke(p1: Any?): Any? = null
}
