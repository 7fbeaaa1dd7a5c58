package id.ralmelin.admin.ui.screens

/** Tipe konten bawaan untuk item grid: tidak memberi tipe konten. */
object PosItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no content type is given.
     */
    override fun invoke(item: Any?): Any? = null
}
