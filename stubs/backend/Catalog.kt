/*
 * Part of the backend stand-in for the app's server (which is not in this repo): products with
 * categories, options and photos, promo codes and flash sales, and the TV menu display.
 */
package id.ralmelin.backend

import id.ralmelin.admin.data.ApiError
import id.ralmelin.admin.data.CategoryDto
import id.ralmelin.admin.data.FlashItemDto
import id.ralmelin.admin.data.FlashSaleDto
import id.ralmelin.admin.data.ProductDto
import id.ralmelin.admin.data.ProductOptionChoiceDto
import id.ralmelin.admin.data.ProductOptionGroupDto
import id.ralmelin.admin.data.ProductSaveResponse
import id.ralmelin.admin.data.ProductStockResponse
import id.ralmelin.admin.data.ProductToggleResponse
import id.ralmelin.admin.data.ProductsResponse
import id.ralmelin.admin.data.ProductsSummaryDto
import id.ralmelin.admin.data.PromoCodeDto
import id.ralmelin.admin.data.PromosResponse
import id.ralmelin.admin.data.SimpleProductDto
import id.ralmelin.admin.data.TvConfigDto
import id.ralmelin.admin.data.TvProductGroupDto
import id.ralmelin.admin.data.TvProductItemDto
import id.ralmelin.admin.data.TvResponse

internal const val MAX_PHOTO_BYTES = 2 * 1024 * 1024

internal fun lowStock(p: ProductDto) = p.stok != null && p.stokMinimum != null && p.stok!! <= p.stokMinimum!!

internal fun productDto(s: Shop, p: ProductDto) = p.copy(
    categoryLabel = s.categories.firstOrNull { it.key == p.category }?.label ?: "Lainnya",
    isPromo = p.originalPrice > p.price, lowStock = lowStock(p),
    fav = s.orders.filter { it.live }.sumOf { o -> o.lines.filter { it.productId == p.id }.sumOf { it.qty } },
)

/** The store's categories with product counts, plus "Lainnya" for products outside them. */
internal fun categoriesOf(s: Shop, products: List<ProductDto>): List<CategoryDto> {
    val list = s.categories.map { cat -> cat.copy(count = products.count { it.category == cat.key }) }
    val loose = products.count { p -> s.categories.none { it.key == p.category } }
    return if (loose > 0) list + CategoryDto("_none", "Lainnya", loose) else list
}

internal fun mediaName(url: String) = url.substringAfter("/media/", "").takeIf { it.isNotEmpty() }
internal fun mediaOf(s: Shop) = s.products.mapNotNull { mediaName(it.imageUrl) } + listOfNotNull(s.logoBar, s.logoHome)

/** An image by its declared type or its first bytes (PNG, JPEG, WebP/RIFF, GIF). */
internal fun isImage(p: Part): Boolean {
    val b = p.bytes
    fun starts(vararg sig: Int) = b.size >= sig.size && sig.indices.all { b[it] == sig[it].toByte() }
    return p.contentType?.startsWith("image/") == true || starts(0x89, 0x50, 0x4E, 0x47) || starts(0xFF, 0xD8, 0xFF) ||
        starts(0x52, 0x49, 0x46, 0x46) || starts(0x47, 0x49, 0x46)
}

internal fun Backend.products(c: Call): ProductsResponse {
    val s = c.shop
    val all = s.products
    val summary = ProductsSummaryDto(all.size, all.count { it.isSoldOut }, all.count { !it.isAvailable },
        all.count { it.originalPrice > it.price }, all.count { lowStock(it) })
    return ProductsResponse(true, categoriesOf(s, all), all.map { productDto(s, it) }, summary)
}

/** Multipart create (old == null) or update; a text part left out keeps the old value, an empty one clears it. */
internal fun Backend.saveProduct(c: Call, old: ProductDto?): ProductSaveResponse {
    val s = c.shop
    if (old == null && s.products.size >= maxProducts(s)) throw ApiException(422, "Batas ${maxProducts(s)} produk untuk paket ini sudah tercapai.")
    val e = Errors()
    fun number(key: String, current: Long?, msg: String): Long? {
        val t = c.text(key) ?: return current
        if (t.isEmpty()) return null
        return t.toLongOrNull()?.takeIf { it >= 0 } ?: current.also { e.add(key, msg) }
    }
    val name = c.text("name") ?: old?.name.orEmpty()
    e.check(name.isNotEmpty(), "name", "Nama produk wajib diisi.")
    val priceText = c.text("price")
    val price = if (priceText == null) old?.price else priceText.toLongOrNull()
    when {
        price == null -> e.add("price", if (priceText.isNullOrEmpty()) "Harga wajib diisi." else "Harga harus berupa angka.")
        price <= 0 -> e.add("price", "Harga harus lebih dari 0.")
    }
    val originalPrice = number("original_price", old?.originalPrice, "Harga coret tidak valid.") ?: 0L
    val stok = number("stok", old?.stok?.toLong(), "Stok harus angka 0 atau lebih.")?.toInt()
    val stokMinimum = number("stok_minimum", old?.stokMinimum?.toLong(), "Stok minimum harus angka 0 atau lebih.")?.toInt()
    val hargaModal = number("harga_modal", old?.hargaModal, "Harga modal tidak valid.")
    val newCategory = c.text("new_category").orEmpty()
    val categoryText = c.text("category")
    val category = when {
        newCategory.isNotEmpty() -> slugify(newCategory).ifEmpty { e.add("new_category", "Nama kategori tidak valid."); "_none" }
        categoryText == null -> old?.category ?: "_none"
        categoryText.isEmpty() || categoryText == "_none" -> "_none"
        s.categories.any { it.key == categoryText } -> categoryText
        else -> "_none".also { e.add("category", "Kategori tidak ditemukan.") }
    }
    val options = c.text("options")?.let { parseOptions(it, e) } ?: old?.options.orEmpty()
    val image = c.parts["image"]?.takeIf { it.isFile && it.bytes.isNotEmpty() }
    when {
        image == null -> {}
        !isImage(image) -> e.add("image", "File foto harus berupa gambar.")
        image.bytes.size > MAX_PHOTO_BYTES -> e.add("image", "Ukuran foto maksimal 2 MB.")
        old?.imageUrl.isNullOrBlank() && s.products.count { it.imageUrl.isNotBlank() } >= 15 -> e.add("image", "Kuota foto toko sudah penuh (15 foto).")
    }
    e.throwIfAny()
    if (newCategory.isNotEmpty() && s.categories.none { it.key == category }) s.categories += CategoryDto(category, newCategory)
    val imageUrl = if (image == null) old?.imageUrl.orEmpty() else {
        old?.let { mediaName(it.imageUrl) }?.let { media.remove(it) }
        mediaUrl(putMedia("product", image))
    }
    val soldOut = when {
        old == null -> stok == 0
        stok != null && stok != old.stok -> stok == 0
        else -> old.isSoldOut
    }
    val product = ProductDto(
        id = old?.id ?: ++productSeq, name = name, description = c.text("description") ?: old?.description.orEmpty(),
        price = price!!, originalPrice = originalPrice, category = category, imageUrl = imageUrl,
        isAvailable = c.text("is_available")?.let { it == "1" || it == "true" } ?: old?.isAvailable ?: true,
        isSoldOut = soldOut, sku = c.text("sku") ?: old?.sku.orEmpty(), stok = stok, stokMinimum = stokMinimum,
        hargaModal = hargaModal, options = options,
    )
    if (old == null) s.products += product else s.products[s.products.indexOfFirst { it.id == old.id }] = product
    return ProductSaveResponse(true, productDto(s, product), if (old == null) "Produk ditambahkan." else "Produk diperbarui.")
}

/** The "options" part: a JSON array of option groups; each needs a name and at least one named choice. */
private fun parseOptions(text: String, e: Errors): List<ProductOptionGroupDto>? {
    if (text.isBlank()) return emptyList()
    val groups = try {
        gson.fromJson(text, Array<ProductOptionGroupDto>::class.java).toList()
    } catch (ex: RuntimeException) {
        e.add("options", "Format opsi tidak valid.")
        return null
    }
    return groups.map { g ->
        val name = (g.name as String?).orEmpty().trim()
        val choices = (g.choices as List<ProductOptionChoiceDto>?).orEmpty().map { ProductOptionChoiceDto((it.name as String?).orEmpty().trim(), it.price) }
        when {
            name.isEmpty() -> e.add("options", "Nama grup opsi wajib diisi.")
            g.type != "single" && g.type != "multi" -> e.add("options", "Tipe grup opsi $name harus single atau multi.")
            choices.isEmpty() -> e.add("options", "Grup opsi $name perlu minimal satu pilihan.")
            choices.any { it.name.isEmpty() } -> e.add("options", "Nama pilihan di grup $name wajib diisi.")
            choices.any { it.price < 0 } -> e.add("options", "Harga pilihan di grup $name tidak boleh negatif.")
        }
        g.copy(name = name, choices = choices)
    }
}

internal fun Backend.deleteProduct(c: Call): ApiError {
    val s = c.shop
    val p = s.product(c.id())
    mediaName(p.imageUrl)?.let { media.remove(it) }
    s.products.remove(p)
    return ApiError(true, "Produk ${p.name} dihapus.")
}

internal fun Backend.productToggle(c: Call, soldOut: Boolean): ProductToggleResponse {
    val s = c.shop
    val p = s.product(c.id())
    val n = if (soldOut) p.copy(isSoldOut = !p.isSoldOut) else p.copy(isAvailable = !p.isAvailable)
    s.products[s.products.indexOf(p)] = n
    return ProductToggleResponse(true, n.id, n.isAvailable, n.isSoldOut)
}

internal fun Backend.productStock(c: Call): ProductStockResponse {
    val s = c.shop
    val p = s.product(c.id())
    val stok = c.json.int("stok")
    if (stok == null || stok < 0) fail("stok", "Stok harus angka 0 atau lebih.")
    val n = p.copy(stok = stok, isSoldOut = stok == 0)
    s.products[s.products.indexOf(p)] = n
    return ProductStockResponse(true, n.id, n.stok, n.isSoldOut, lowStock(n))
}

// ---- promos and flash sales (one id sequence for both) ----

internal fun Backend.promos(c: Call): PromosResponse {
    val s = c.shop
    val flashes = s.flashes.map { f ->
        f.copy(items = f.items.map { item ->
            s.products.firstOrNull { it.id == item.productId }?.let { item.copy(productName = it.name, normalPrice = it.price) } ?: item
        })
    }
    return PromosResponse(true, s.promos, flashes, s.products.map { SimpleProductDto(it.id, it.name, it.price) })
}

internal fun Backend.promoCreate(c: Call): ApiError {
    val s = c.shop
    val b = c.json
    val e = Errors()
    val name = b.str("name").orEmpty().trim()
    val code = b.str("code").orEmpty().trim().uppercase()
    val type = b.str("discount_type").orEmpty()
    val value = b.long("value") ?: 0L
    e.check(name.isNotEmpty(), "name", "Nama promo wajib diisi.")
    when {
        code.isEmpty() -> e.add("code", "Kode promo wajib diisi.")
        !Regex("^[A-Z0-9_-]+$").matches(code) -> e.add("code", "Kode promo hanya boleh huruf, angka, - dan _.")
    }
    e.check(type == "percent" || type == "nominal", "discount_type", "Jenis diskon harus percent atau nominal.")
    when {
        value <= 0 -> e.add("value", "Nilai diskon wajib diisi.")
        type == "percent" && value > 100 -> e.add("value", "Diskon persen maksimal 100.")
    }
    val maxDiscount = b.long("max_discount")
    val minSpend = b.long("min_spend") ?: 0L
    val quotaTotal = b.int("quota_total")
    val quotaPerPhone = b.int("quota_per_phone")
    e.check((maxDiscount ?: 0) >= 0 && minSpend >= 0, "min_spend", "Nominal tidak boleh negatif.")
    e.check((quotaTotal ?: 1) >= 1 && (quotaPerPhone ?: 1) >= 1, "quota_total", "Kuota minimal 1.")
    val starts = b.str("starts_at")?.trim()?.takeIf { it.isNotEmpty() }
    val ends = b.str("ends_at")?.trim()?.takeIf { it.isNotEmpty() }
    e.check(starts == null || ends == null || starts <= ends, "ends_at", "Tanggal berakhir harus setelah tanggal mulai.")
    e.throwIfAny()
    if (s.promos.any { it.code == code }) conflict("Kode promo $code sudah dipakai.")
    s.promos += PromoCodeDto(++promoSeq, name, code, type, value, maxDiscount, minSpend, quotaTotal, quotaPerPhone, 0, starts, ends, true)
    return ApiError(true, "Promo $code dibuat.")
}

internal fun Backend.flashCreate(c: Call): ApiError {
    val s = c.shop
    val b = c.json
    val e = Errors()
    val name = b.str("name").orEmpty().trim()
    e.check(name.isNotEmpty(), "name", "Nama flash sale wajib diisi.")
    val days = b.arr("days")?.map { it.asInt }.orEmpty().distinct().sorted()
    e.check(days.isNotEmpty() && days.all { it in 1..7 }, "days", "Pilih minimal satu hari.")
    val start = b.str("time_start").orEmpty().trim()
    val end = b.str("time_end").orEmpty().trim()
    e.check(HHMM.matches(start) && HHMM.matches(end) && start < end, "time_start", "Jam mulai harus sebelum jam selesai.")
    val dateFrom = b.str("date_from")?.trim()?.takeIf { it.isNotEmpty() }
    val dateTo = b.str("date_to")?.trim()?.takeIf { it.isNotEmpty() }
    e.check(dateFrom == null || parseDate(dateFrom) != null, "date_from", "Tanggal mulai tidak valid.")
    e.check(dateTo == null || parseDate(dateTo) != null, "date_to", "Tanggal selesai tidak valid.")
    e.check(dateFrom == null || dateTo == null || dateFrom <= dateTo, "date_to", "Tanggal selesai harus setelah tanggal mulai.")
    val items = b.arr("items")?.map { it.asJsonObject }.orEmpty()
    e.check(items.isNotEmpty(), "items", "Tambahkan minimal satu produk.")
    val flashItems = items.mapNotNull { item ->
        val p = s.products.firstOrNull { it.id == item.int("product_id") }
        val price = item.long("price") ?: 0L
        val quota = item.int("quota")
        when {
            p == null -> null.also { e.add("items", "Produk flash sale tidak ditemukan.") }
            price <= 0 || price >= p.price -> null.also { e.add("items", "Harga flash ${p.name} harus di atas 0 dan di bawah harga normal.") }
            quota != null && quota < 1 -> null.also { e.add("items", "Kuota ${p.name} minimal 1.") }
            else -> FlashItemDto(p.id, p.name, p.price, price, quota, 0)
        }
    }
    e.throwIfAny()
    s.flashes += FlashSaleDto(++promoSeq, name, days, start, end, dateFrom, dateTo, true, flashItems)
    return ApiError(true, "Flash sale $name dibuat.")
}

internal fun Backend.promoToggle(c: Call): ApiError {
    val s = c.shop
    val id = c.id()
    val i = s.promos.indexOfFirst { it.id == id }
    if (i >= 0) {
        val p = s.promos[i].copy(isActive = !s.promos[i].isActive)
        s.promos[i] = p
        return ApiError(true, "Promo ${p.code} ${if (p.isActive) "diaktifkan" else "dinonaktifkan"}.")
    }
    val j = s.flashes.indexOfFirst { it.id == id }
    if (j < 0) notFound("Promo tidak ditemukan.")
    val f = s.flashes[j].copy(isActive = !s.flashes[j].isActive)
    s.flashes[j] = f
    return ApiError(true, "Flash sale ${f.name} ${if (f.isActive) "diaktifkan" else "dinonaktifkan"}.")
}

internal fun Backend.promoDelete(c: Call): ApiError {
    val id = c.id()
    if (!c.shop.promos.removeIf { it.id == id } && !c.shop.flashes.removeIf { it.id == id }) notFound("Promo tidak ditemukan.")
    return ApiError(true, "Promo dihapus.")
}

// ---- TV menu display ----

internal fun Backend.tv(c: Call, message: String? = null): TvResponse {
    val s = c.shop
    val groups = categoriesOf(s, s.products).map { cat ->
        val items = s.products.filter { p -> if (cat.key == "_none") s.categories.none { it.key == p.category } else p.category == cat.key }
        TvProductGroupDto(cat.key, cat.label, items.map { TvProductItemDto(it.id, it.name, it.price, it.isAvailable, it.isSoldOut) })
    }
    return TvResponse(true, baseUrl + "tv/" + s.slug, s.tv, groups, message)
}

internal fun Backend.tvUpdate(c: Call): TvResponse {
    val s = c.shop
    val cfg = gson.fromJson(c.json, TvConfigDto::class.java)
    val e = Errors()
    e.check(cfg.mode in setOf("sorotan", "daftar", "campur"), "mode", "Mode tampilan tidak valid.")
    e.check(cfg.tema in setOf("gelap", "terang"), "tema", "Tema tidak valid.")
    e.check(cfg.bentuk in setOf("auto", "grid", "list"), "bentuk", "Bentuk tampilan tidak valid.")
    e.check(cfg.gaya in setOf("penuh", "ringkas"), "gaya", "Gaya tampilan tidak valid.")
    e.check(cfg.detik in 3..60, "detik", "Durasi slide harus 3 sampai 60 detik.")
    e.check(cfg.ids.all { id -> s.products.any { it.id == id } }, "ids", "Produk yang dipilih tidak ditemukan.")
    e.throwIfAny()
    s.tv = cfg.copy(ids = cfg.ids.distinct(), wifiNama = (cfg.wifiNama as String?).orEmpty(),
        wifiSandi = (cfg.wifiSandi as String?).orEmpty(), pTeks = (cfg.pTeks as String?).orEmpty())
    return tv(c, "Pengaturan TV disimpan.")
}
