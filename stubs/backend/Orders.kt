/*
 * Part of the backend stand-in for the app's server (which is not in this repo): cashier (POS)
 * orders, the order list, and everything computed from recorded orders (home, stats, customers,
 * notification poll).
 */
package id.ralmelin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import id.ralmelin.admin.data.AlertsDto
import id.ralmelin.admin.data.ApiError
import id.ralmelin.admin.data.CustomerDetailResponse
import id.ralmelin.admin.data.CustomerDto
import id.ralmelin.admin.data.CustomersResponse
import id.ralmelin.admin.data.DayStatDto
import id.ralmelin.admin.data.HomeResponse
import id.ralmelin.admin.data.KpiDto
import id.ralmelin.admin.data.LatestOrderBrief
import id.ralmelin.admin.data.NotifPollResponse
import id.ralmelin.admin.data.OrderCountsDto
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.OrderItemDto
import id.ralmelin.admin.data.OrderResponse
import id.ralmelin.admin.data.OrdersResponse
import id.ralmelin.admin.data.PosInitResponse
import id.ralmelin.admin.data.StatsKeyCountDto
import id.ralmelin.admin.data.StatsPeriodDto
import id.ralmelin.admin.data.StatsResponse
import id.ralmelin.admin.data.StatsSeriesItemDto
import id.ralmelin.admin.data.StatsSummaryDto
import id.ralmelin.admin.data.StatsTopProductDto
import id.ralmelin.admin.data.SubscriptionDto
import id.ralmelin.admin.data.TopProductDto
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

private val PERIODS = linkedMapOf("today" to "Hari ini", "yesterday" to "Kemarin", "7" to "7 hari", "30" to "30 hari",
    "month" to "Bulan ini", "lastmonth" to "Bulan lalu")

internal fun orderDto(o: OrderRec, now: LocalDateTime = now()) = OrderDto(
    id = o.id, code = o.code, invoiceNo = o.invoiceNo, customerName = o.customerName, customerPhone = o.customerPhone,
    serviceType = o.serviceType, deliveryLabel = SERVICE[o.serviceType].orEmpty(), tableNo = o.tableNo,
    paymentMethod = o.paymentMethod, paymentLabel = PAYMENT[o.paymentMethod].orEmpty(), status = o.status,
    statusLabel = ORDER_STATUS[o.status].orEmpty(), fulfillmentStatus = o.fulfillment, fulfillmentLabel = FULFILLMENT[o.fulfillment].orEmpty(),
    itemsTotal = o.itemsTotal, discount = o.discount, cashReceived = o.cashReceived, total = o.total,
    itemsCount = o.lines.sumOf { it.qty }, items = o.lines.map { OrderItemDto(it.name, it.qty, it.price, it.price * it.qty, it.note) },
    notes = o.notes, createdAt = o.createdAt.format(STAMP), createdAgo = ago(o.createdAt, now),
)

internal fun Backend.orders(c: Call): OrdersResponse {
    val q = c.query["q"].orEmpty().trim().lowercase()
    val from = c.query["from"].orEmpty().takeIf { it.isNotBlank() }?.let { parseDate(it) ?: fail("from", "Tanggal awal tidak valid.") }
    val to = c.query["to"].orEmpty().takeIf { it.isNotBlank() }?.let { parseDate(it) ?: fail("to", "Tanggal akhir tidak valid.") }
    val status = c.query["status"].orEmpty().ifBlank { "all" }
    if (status != "all" && status !in ORDER_STATUS) fail("status", "Status pesanan tidak dikenal.")
    val found = c.shop.orders.filter { o ->
        (from == null || !o.date.isBefore(from)) && (to == null || !o.date.isAfter(to)) &&
            (q.isEmpty() || listOf(o.customerName, o.customerPhone, o.code, o.invoiceNo).any { it.lowercase().contains(q) })
    }
    val counts = OrderCountsDto(found.size, found.count { it.status == "pending" }, found.count { it.status == "waiting" },
        found.count { it.status == "paid" }, found.count { it.status == "done" }, found.count { it.status == "cancelled" })
    val now = now()
    val list = found.filter { status == "all" || it.status == status }.sortedByDescending { it.id }
    return OrdersResponse(true, counts, list.map { orderDto(it, now) })
}

private fun orderOf(c: Call): OrderRec =
    c.shop.orders.firstOrNull { it.code.equals(c.params[0], ignoreCase = true) } ?: notFound("Pesanan tidak ditemukan.")

internal fun Backend.orderShow(c: Call) = OrderResponse(true, orderDto(orderOf(c)))

internal fun Backend.orderStatus(c: Call): OrderResponse {
    val o = orderOf(c)
    val status = c.json.str("status").orEmpty()
    if (status !in ORDER_STATUS) fail("status", "Status pesanan tidak valid.")
    if (o.status == "cancelled" && status != "cancelled") conflict("Pesanan yang dibatalkan tidak dapat diubah.")
    if (status == "cancelled" && o.status != "cancelled") restock(c.shop, o)
    o.status = status
    return OrderResponse(true, orderDto(o), "Status pesanan: ${ORDER_STATUS[status]}.")
}

internal fun Backend.orderFulfillment(c: Call): OrderResponse {
    val o = orderOf(c)
    val fulfillment = c.json.str("fulfillment").orEmpty()
    if (fulfillment !in FULFILLMENT) fail("fulfillment", "Status proses tidak valid.")
    if (o.status == "cancelled") conflict("Pesanan yang dibatalkan tidak dapat diubah.")
    o.fulfillment = fulfillment
    return OrderResponse(true, orderDto(o), "Proses pesanan: ${FULFILLMENT[fulfillment]}.")
}

/** A cancelled order gives its stock back. */
private fun restock(s: Shop, o: OrderRec) {
    for (line in o.lines) {
        val i = s.products.indexOfFirst { it.id == line.productId }
        val p = s.products.getOrNull(i) ?: continue
        val stok = p.stok ?: continue
        s.products[i] = p.copy(stok = stok + line.qty, isSoldOut = p.isSoldOut && stok > 0)
    }
}

internal fun Backend.posInit(c: Call): PosInitResponse {
    val s = c.shop
    val available = s.products.filter { it.isAvailable }
    return PosInitResponse(true, storeDto(s), categoriesOf(s, available), available.map { productDto(s, it) }, s.tables)
}

internal fun Backend.posOrder(c: Call): OrderResponse {
    val s = c.shop
    val b = c.json
    val ref = b.str("ref")?.trim()?.takeIf { it.isNotEmpty() }
    // Offline sync may send the same order again: the first one answers.
    ref?.let { s.refs[it] }?.let { return OrderResponse(true, orderDto(it), "Pesanan sudah tercatat.") }
    val items = b.arr("items")
    if (items == null || items.size() == 0) fail("items", "Keranjang kosong.")
    val service = b.str("service_type") ?: "dine_in"
    if (service !in SERVICE) fail("service_type", "Jenis layanan tidak valid.")
    val payment = b.str("payment_method") ?: "cash"
    if (payment !in PAYMENT) fail("payment_method", "Metode pembayaran tidak valid.")
    val lines = mutableListOf<Line>()
    val needed = LinkedHashMap<Int, Int>()
    for (element in items) {
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: fail("items", "Item pesanan tidak valid.")
        val p = s.products.firstOrNull { it.id == item.int("product_id") } ?: fail("items", "Produk tidak ditemukan.")
        val qty = item.int("qty") ?: 1
        if (qty < 1) fail("items", "Jumlah ${p.name} tidak valid.")
        if (!p.isAvailable) fail("items", "${p.name} sedang tidak tersedia.")
        if (p.isSoldOut) fail("items", "${p.name} sudah habis.")
        var unit = p.price
        val picked = HashMap<String, Int>()
        val chosen = mutableListOf<String>()
        for (sel in item.arr("selections") ?: JsonArray()) {
            val so = sel.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val group = p.options.firstOrNull { it.name == so.str("option") } ?: fail("items", "Pilihan ${so.str("option").orEmpty()} tidak ada di ${p.name}.")
            val choice = group.choices.firstOrNull { it.name == so.str("name") } ?: fail("items", "Pilihan ${so.str("name").orEmpty()} tidak ada di ${p.name}.")
            val n = if (group.qty) so.int("qty") ?: 1 else 1
            if (n < 1) fail("items", "Jumlah pilihan ${choice.name} tidak valid.")
            picked[group.name] = (picked[group.name] ?: 0) + 1
            unit += choice.price * n
            chosen += if (n > 1) "${choice.name} (${n}x)" else choice.name
        }
        for (group in p.options) {
            val n = picked[group.name] ?: 0
            if (group.required && n == 0) fail("items", "Pilih ${group.name} untuk ${p.name}.")
            if (group.type == "single" && n > 1) fail("items", "Pilih satu saja untuk ${group.name} (${p.name}).")
        }
        needed[p.id] = (needed[p.id] ?: 0) + qty
        val note = listOf(chosen.joinToString(", "), item.str("note").orEmpty().trim()).filter { it.isNotEmpty() }.distinct().joinToString(" · ")
        lines += Line(p.id, p.name, qty, unit, note)
    }
    for ((id, n) in needed) {
        val p = s.product(id)
        if (p.stok != null && p.stok!! < n) fail("items", "Stok ${p.name} tidak cukup (sisa ${p.stok}).")
    }
    val itemsTotal = lines.sumOf { it.price * it.qty }
    val value = b.long("discount_value") ?: 0L
    val discount = when (b.str("discount_type")?.trim()?.takeIf { it.isNotEmpty() }) {
        null -> 0L
        "percent" -> if (value in 0L..100L) itemsTotal * value / 100 else fail("discount_value", "Diskon persen harus 0 sampai 100.")
        "nominal" -> if (value >= 0) minOf(value, itemsTotal) else fail("discount_value", "Diskon tidak boleh negatif.")
        else -> fail("discount_type", "Jenis diskon tidak valid.")
    }
    for ((id, n) in needed) {
        val i = s.products.indexOfFirst { it.id == id }
        val p = s.products[i]
        p.stok?.let { s.products[i] = p.copy(stok = it - n, isSoldOut = p.isSoldOut || it - n == 0) }
    }
    val name = b.str("customer_name").orEmpty().trim()
    val phone = normalizePhone(b.str("customer_phone"))
    val customer = customerFor(s, name, phone)
    val now = now()
    val number = ++s.orderSeq
    val status = when { b.bool("mark_paid") ?: true -> "paid"; payment == "cash" -> "pending"; else -> "waiting" }
    val order = OrderRec(
        ++orderSeq, "ORD-%04d".format(number), "INV/${now.format(DateTimeFormatter.BASIC_ISO_DATE)}/%04d".format(number), customer,
        name.ifEmpty { customer.name }, phone, service, b.str("table_no").orEmpty().trim(), payment, status, "new",
        itemsTotal, discount, b.long("cash_received") ?: 0L, itemsTotal - discount, lines, b.str("notes").orEmpty().trim(), now,
    )
    s.orders += order
    ref?.let { s.refs[it] = order }
    return OrderResponse(true, orderDto(order, now), "Pesanan ${order.code} dibuat.")
}

/** Customers are keyed by phone, else by name; an order with neither goes to "Pelanggan". */
private fun Backend.customerFor(s: Shop, name: String, phone: String): CustomerRec {
    val key = when { phone.isNotEmpty() -> "p:$phone"; name.isNotEmpty() -> "n:${name.lowercase()}"; else -> "n:pelanggan" }
    s.customers.firstOrNull { it.key == key }?.let { if (name.isNotEmpty()) it.name = name; return it }
    return CustomerRec(++customerSeq, key, name.ifEmpty { "Pelanggan" }, phone).also { s.customers += it }
}

internal fun Backend.notifPoll(c: Call): NotifPollResponse {
    val orders = c.shop.orders
    val latest = orders.maxByOrNull { it.id }?.let { LatestOrderBrief(it.id, it.code, it.customerName, it.total, it.status) }
    return NotifPollResponse(true, orders.count { it.status == "pending" || it.status == "waiting" }, latest)
}

internal fun Backend.home(c: Call): HomeResponse {
    val s = c.shop
    val now = now()
    val today = now.toLocalDate()
    val live = s.orders.filter { it.live }
    val settled = s.orders.filter { it.settled }
    fun revenue(day: LocalDate) = settled.filter { it.date == day }.sumOf { it.total }
    val greeting = when (now.hour) { in 4..10 -> "pagi"; in 11..14 -> "siang"; in 15..17 -> "sore"; else -> "malam" }
    val kpi = KpiDto(
        ordersToday = live.count { it.date == today }, ordersYesterday = live.count { it.date == today.minusDays(1) },
        revenueToday = revenue(today), revenueYesterday = revenue(today.minusDays(1)),
        revenueMonth = settled.filter { it.date.year == today.year && it.date.month == today.month }.sumOf { it.total },
        count30 = live.count { !it.date.isBefore(today.minusDays(29)) },
    )
    val alerts = AlertsDto(s.orders.count { it.status == "pending" }, s.orders.count { it.status == "waiting" },
        s.orders.count { it.status == "paid" && it.fulfillment != "done" })
    val days = (6 downTo 0).map { back ->
        val day = today.minusDays(back.toLong())
        DayStatDto(SHORT_DAYS[day.dayOfWeek.value - 1], live.count { it.date == day }, revenue(day), back == 0)
    }
    val top = topProducts(live.filter { !it.date.isBefore(today.minusDays(29)) }).take(5).map { TopProductDto(it.name, it.n) }
    return HomeResponse(
        true, "Selamat $greeting, ${c.user.name}", dayDateLabel(today), storeDto(s),
        SubscriptionDto(s.daysLeft(now), s.paid, s.level(now), s.subscriptionText(now)), kpi, alerts, days, top,
    )
}

/** Products by quantity: n = quantity, u = distinct customers. */
private fun topProducts(orders: List<OrderRec>): List<StatsTopProductDto> =
    orders.flatMap { o -> o.lines.map { it to o.customer.id } }.groupBy { it.first.name }
        .map { (name, rows) -> StatsTopProductDto(name, rows.sumOf { it.first.qty }, rows.map { it.second }.distinct().size) }
        .sortedByDescending { it.n }

internal fun Backend.stats(c: Call): StatsResponse {
    val key = c.query["p"].orEmpty().ifBlank { "7" }
    val label = PERIODS[key] ?: fail("p", "Periode tidak dikenal.")
    val now = now()
    val today = now.toLocalDate()
    val (from, to) = when (key) {
        "today" -> today to today
        "yesterday" -> today.minusDays(1) to today.minusDays(1)
        "7" -> today.minusDays(6) to today
        "30" -> today.minusDays(29) to today
        "month" -> today.withDayOfMonth(1) to today
        else -> today.withDayOfMonth(1).minusMonths(1).let { it to it.plusMonths(1).minusDays(1) }
    }
    val length = ChronoUnit.DAYS.between(from, to) + 1
    fun within(a: LocalDate, b: LocalDate) = c.shop.orders.filter { !it.date.isBefore(a) && !it.date.isAfter(b) }
    fun summary(orders: List<OrderRec>): StatsSummaryDto {
        val live = orders.count { it.live }
        return StatsSummaryDto(checkouts = live, forms = live, orders = live, paid = orders.count { it.settled },
            rev = orders.filter { it.settled }.sumOf { it.total })
    }
    val current = within(from, to)
    val live = current.filter { it.live }
    val series = (0 until length).map { i ->
        val day = from.plusDays(i)
        val ofDay = current.filter { it.date == day }
        StatsSeriesItemDto(d = day.toString(), o = ofDay.count { it.live }, p = ofDay.count { it.settled },
            rev = ofDay.filter { it.settled }.sumOf { it.total })
    }
    return StatsResponse(
        ok = true, key = key, label = label, from = dateLabel(from), to = dateLabel(to), cur = summary(current),
        prev = summary(within(from.minusDays(length), from.minusDays(1))), series = series,
        sources = live.groupBy { it.serviceType }.map { StatsKeyCountDto(it.key, it.value.size) }.sortedByDescending { it.n },
        hours = (0..23).map { h -> live.count { it.createdAt.hour == h } }, top = topProducts(live).take(10),
        periods = PERIODS.map { StatsPeriodDto(it.key, it.value) }, now = now.format(STAMP),
    )
}

private fun customerDto(s: Shop, cu: CustomerRec, now: LocalDateTime): CustomerDto {
    val orders = s.orders.filter { it.customer === cu }
    val first = orders.minOfOrNull { it.createdAt }
    val last = orders.maxOfOrNull { it.createdAt }
    return CustomerDto(
        id = cu.id, name = cu.name, phone = cu.phone, prettyPhone = cu.phone.chunked(4).joinToString("-"),
        waClean = if (cu.phone.startsWith("0")) "62" + cu.phone.drop(1) else cu.phone, ordersCount = orders.size,
        spent = orders.filter { it.settled }.sumOf { it.total }, note = cu.note, lastOrderAt = last?.let { epochSeconds(it) } ?: 0L,
        lastOrderAgo = last?.let { ago(it, now) }.orEmpty(), firstOrderAt = first?.let { epochSeconds(it) } ?: 0L,
        activeOrders = orders.count { it.status != "done" && it.status != "cancelled" },
    )
}

internal fun Backend.customers(c: Call): CustomersResponse {
    val s = c.shop
    val q = c.query["q"].orEmpty().trim().lowercase()
    val digits = normalizePhone(q)
    val now = now()
    val list = s.customers.filter { q.isEmpty() || it.name.lowercase().contains(q) || (digits.isNotEmpty() && it.phone.contains(digits)) }
        .map { customerDto(s, it, now) }.sortedByDescending { it.lastOrderAt }
    return CustomersResponse(true, list.size, list)
}

private fun customerOf(c: Call): CustomerRec = c.shop.customers.firstOrNull { it.id == c.id() } ?: notFound("Pelanggan tidak ditemukan.")

internal fun Backend.customerShow(c: Call): CustomerDetailResponse {
    val cu = customerOf(c)
    val now = now()
    val orders = c.shop.orders.filter { it.customer === cu }.sortedByDescending { it.id }.map { orderDto(it, now) }
    return CustomerDetailResponse(true, customerDto(c.shop, cu, now), orders)
}

internal fun Backend.customerNote(c: Call): ApiError {
    val cu = customerOf(c)
    val note = c.json.str("note").orEmpty().trim()
    if (note.length > 500) fail("note", "Catatan maksimal 500 karakter.")
    cu.note = note
    return ApiError(true, "Catatan pelanggan disimpan.")
}
