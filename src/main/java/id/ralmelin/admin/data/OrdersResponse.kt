package id.ralmelin.admin.data

/** Wraps -> { ok, counts, orders:[...] } */
data class OrdersResponse(
    val ok: Boolean = false,
    val counts: OrderCountsDto = OrderCountsDto(),
    val orders: List<OrderDto> = emptyList()
)
