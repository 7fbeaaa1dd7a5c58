/*
 * Part of the backend stand-in for the app's server (which is not in this repo): the in-memory
 * records of stores, users, orders and subscriptions, the seed data, and Indonesian labels.
 */
package id.ralmelin.backend

import id.ralmelin.admin.data.AnnouncementDto
import id.ralmelin.admin.data.CategoryDto
import id.ralmelin.admin.data.CheckoutConfigDto
import id.ralmelin.admin.data.CheckoutDeliveryDto
import id.ralmelin.admin.data.CheckoutPaymentDto
import id.ralmelin.admin.data.CustomQrLocationDto
import id.ralmelin.admin.data.DayHoursDto
import id.ralmelin.admin.data.EtaSettingsDto
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.HourRangeDto
import id.ralmelin.admin.data.ProductDto
import id.ralmelin.admin.data.ProductOptionChoiceDto
import id.ralmelin.admin.data.ProductOptionGroupDto
import id.ralmelin.admin.data.PromoCodeDto
import id.ralmelin.admin.data.StoreProfileDto
import id.ralmelin.admin.data.TvConfigDto
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class UserRec(val id: Int, val name: String, val email: String, val password: String, val shop: Shop)

internal class CustomerRec(val id: Int, val key: String, var name: String, var phone: String, var note: String = "")

internal class Line(val productId: Int, val name: String, val qty: Int, val price: Long, val note: String)

internal class OrderRec(
    val id: Int, val code: String, val invoiceNo: String, val customer: CustomerRec,
    val customerName: String, val customerPhone: String, val serviceType: String, val tableNo: String,
    val paymentMethod: String, var status: String, var fulfillment: String, val itemsTotal: Long,
    val discount: Long, val cashReceived: Long, val total: Long, val lines: List<Line>, val notes: String,
    val createdAt: LocalDateTime,
) {
    val date: LocalDate get() = createdAt.toLocalDate()
    val live: Boolean get() = status != "cancelled"
    val settled: Boolean get() = status == "paid" || status == "done"
}

internal class InvoiceRec(
    val id: Int, val nomor: String, val bulan: Int, val base: Long, val unique: Int, val metode: String,
    var status: String, val createdAt: LocalDateTime, val expiresAt: LocalDateTime, var hasProof: Boolean = false,
)

internal class VoucherUse(val kode: String, val days: Int, val at: LocalDateTime)

internal class Pending(val token: String, val name: String, val slug: String, val email: String, val wa: String,
                       val password: String, var code: String, var codeAt: Long)

/** One store with everything the admin app manages for it. */
internal class Shop(val id: Int, val slug: String, var expiresAt: LocalDateTime, var paid: Boolean, var profile: StoreProfileDto) {
    val name: String get() = profile.name
    var hours: List<DayHoursDto> = DAY_KEYS.mapIndexed { i, k -> DayHoursDto(k, DAYS[i], true, listOf(HourRangeDto("08:00", "21:00"))) }
    var eta = EtaSettingsDto()
    val categories = mutableListOf<CategoryDto>()
    val products = mutableListOf<ProductDto>()
    val customers = mutableListOf<CustomerRec>()
    val orders = mutableListOf<OrderRec>()
    val refs = HashMap<String, OrderRec>()
    val promos = mutableListOf<PromoCodeDto>()
    val flashes = mutableListOf<FlashSaleDto>()
    var checkout = CheckoutConfigDto(
        delivery = listOf(
            CheckoutDeliveryDto("dine_in", "Makan di tempat"), CheckoutDeliveryDto("takeaway", "Bawa pulang"),
            CheckoutDeliveryDto("delivery", "Diantar", fee = 10000, min = 0, address = true),
        ),
        payments = listOf(
            CheckoutPaymentDto("cash", "Tunai", type = "cash", enabled = true),
            CheckoutPaymentDto("qris", "QRIS", type = "qris", enabled = false, hasQr = true),
        ),
    )
    var logoBar: String? = null
    var logoHome: String? = null
    var tv = TvConfigDto()
    var tables = 12
    val locations = mutableListOf<CustomQrLocationDto>()
    val announcements = mutableListOf<AnnouncementDto>()
    val invoices = mutableListOf<InvoiceRec>()
    val vouchers = mutableListOf<VoucherUse>()
    var orderSeq = 0
    var paymentSeq = 0
    var locationSeq = 0
    var announcementSeq = 0

    fun expired(now: LocalDateTime = now()) = !now.isBefore(expiresAt)
    fun daysLeft(now: LocalDateTime = now()): Int =
        if (expired(now)) 0 else ((Duration.between(now, expiresAt).toMinutes() + 1439) / 1440).toInt()
    fun level(now: LocalDateTime = now()) = when { expired(now) -> "danger"; daysLeft(now) <= 7 -> "warn"; else -> "ok" }
    fun subscriptionText(now: LocalDateTime = now()): String {
        val until = dateLabel(expiresAt.toLocalDate())
        return when {
            expired(now) -> "Langganan berakhir pada $until. Perpanjang untuk membuka toko kembali."
            paid -> "Langganan aktif sampai $until (${daysLeft(now)} hari lagi)."
            else -> "Masa trial tersisa ${daysLeft(now)} hari, berakhir $until."
        }
    }
    fun product(id: Int): ProductDto = products.firstOrNull { it.id == id } ?: notFound("Produk tidak ditemukan.")
}

internal val ORDER_STATUS = linkedMapOf("pending" to "Belum bayar", "waiting" to "Menunggu konfirmasi", "paid" to "Lunas",
    "done" to "Selesai", "cancelled" to "Dibatalkan")
internal val FULFILLMENT = linkedMapOf("new" to "Belum diproses", "process" to "Diproses", "ready" to "Siap", "done" to "Selesai")
internal val SERVICE = linkedMapOf("dine_in" to "Makan di tempat", "takeaway" to "Bawa pulang", "delivery" to "Diantar")
internal val PAYMENT = linkedMapOf("cash" to "Tunai", "qris" to "QRIS", "transfer" to "Transfer")
internal val DAY_KEYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
internal val DAYS = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
internal val SHORT_DAYS = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")
internal val MONTHS = listOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September",
    "Oktober", "November", "Desember")
internal val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
internal val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
internal val COLOR = Regex("^#[0-9a-fA-F]{6}$")

internal fun now(): LocalDateTime = LocalDateTime.now().withNano(0)
internal fun epochSeconds(t: LocalDateTime): Long = t.atZone(ZoneId.systemDefault()).toEpochSecond()
internal fun dateLabel(d: LocalDate) = "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]} ${d.year}"
internal fun dayDateLabel(d: LocalDate) = "${DAYS[d.dayOfWeek.value - 1]}, ${dateLabel(d)}"
internal fun stampLabel(t: LocalDateTime) = "${dateLabel(t.toLocalDate())}, ${"%02d:%02d".format(t.hour, t.minute)}"
internal fun parseDate(s: String?): LocalDate? = runCatching { LocalDate.parse(s!!.trim()) }.getOrNull()

internal fun ago(t: LocalDateTime, now: LocalDateTime): String {
    val minutes = Duration.between(t, now).toMinutes()
    return when {
        minutes < 1 -> "baru saja"
        minutes < 60 -> "$minutes menit lalu"
        minutes < 60 * 24 -> "${minutes / 60} jam lalu"
        minutes < 60 * 24 * 30 -> "${minutes / (60 * 24)} hari lalu"
        else -> dateLabel(t.toLocalDate())
    }
}

/** Lowercase letters, digits and single hyphens, e.g. "Es Kopi!" → "es-kopi". */
internal fun slugify(label: String) = label.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

/** Digits only, with a leading 62 turned into 0: "+62 812-3456" → "08123456". */
internal fun normalizePhone(raw: String?): String {
    val digits = raw.orEmpty().filter { it.isDigit() }
    return if (digits.startsWith("62")) "0" + digits.drop(2) else digits
}

/** Seed: one active store with a menu, one store whose subscription ended three days ago. */
internal fun Backend.seed() {
    val now = now()
    val senja = newShop("Warung Senja", "warung-senja", now.plusDays(60), true, "081234567890", "Jl. Melati No. 5, Bandung")
    users += UserRec(++userSeq, "Sari", "kasir@warungsenja.test", "senja123", senja)
    senja.categories += listOf(CategoryDto("makanan", "Makanan"), CategoryDto("minuman", "Minuman"), CategoryDto("snack", "Snack"))
    val pedas = ProductOptionGroupDto("Level Pedas", "single", required = true, choices = listOf(
        ProductOptionChoiceDto("Sedang", 0), ProductOptionChoiceDto("Pedas", 0), ProductOptionChoiceDto("Extra Pedas", 2000)))
    val topping = ProductOptionGroupDto("Topping", "multi", required = false, qty = true, choices = listOf(
        ProductOptionChoiceDto("Telur", 4000), ProductOptionChoiceDto("Keju", 5000)))
    senja.products += listOf(
        ProductDto(id = ++productSeq, name = "Nasi Goreng", price = 25000, category = "makanan", stok = 20, stokMinimum = 5,
            hargaModal = 15000, options = listOf(pedas, topping)),
        ProductDto(id = ++productSeq, name = "Mie Ayam", price = 20000, category = "makanan"),
        ProductDto(id = ++productSeq, name = "Es Teh", price = 5000, category = "minuman", stok = 3, stokMinimum = 5),
        ProductDto(id = ++productSeq, name = "Kopi Susu", price = 18000, originalPrice = 22000, category = "minuman"),
        ProductDto(id = ++productSeq, name = "Kentang Goreng", price = 12000, category = "snack"),
    )
    val lama = newShop("Toko Lama", "toko-lama", now.minusDays(3), false, "081300001111", "")
    users += UserRec(++userSeq, "Budi", "lama@tokolama.test", "lama123", lama)
}

internal fun Backend.newShop(name: String, slug: String, expiresAt: LocalDateTime, paid: Boolean, wa: String, address: String): Shop {
    val shop = Shop(++shopSeq, slug, expiresAt, paid, StoreProfileDto(name = name, whatsappNumber = wa, address = address))
    shops += shop
    return shop
}
