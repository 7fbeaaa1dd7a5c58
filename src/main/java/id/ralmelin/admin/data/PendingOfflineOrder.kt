package id.ralmelin.admin.data

/** Antrean order saat offline. */
data class PendingOfflineOrder(
    val localId: String,
    val request: PosOrderRequest,
    val preview: OrderDto,
    val createdAtMs: Long = System.currentTimeMillis()
)
