package id.ralmelin.admin.data

/** Wraps -> { ok, order, message? } */
data class OrderResponse(
    val ok: Boolean = false,
    val order: OrderDto? = null,
    val message: String? = null
)
