package id.ralmelin.admin.data

/* ---------- Analytics ---------- */

data class StatsSummaryDto(
    val visitors: Int = 0,
    val views: Int = 0,
    val carts: Int = 0,
    val checkouts: Int = 0,
    val forms: Int = 0,
    val newv: Int = 0,
    val orders: Int = 0,
    val paid: Int = 0,
    val rev: Long = 0L,
)
