/*
 * Sync outcome: synced and remaining counts, plus optional error text.
 */
package id.ralmelin.admin.data

data class OfflineSyncResult(
    val synced: Int = 0,
    val remaining: Int = 0,
    val lastError: String? = null
)
