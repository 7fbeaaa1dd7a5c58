package id.ralmelin.admin.ui.screens

/**
 * Holds id, label and type strings, plus a custom-entry flag.
 */
internal data class QrEntry(
    val id: String,
    val label: String,
    val type: String,
    val isCustom: Boolean
)
