/*
 * Part of the backend stand-in for the app's server (which is not in this repo): store settings
 * and opening hours, checkout appearance and logos, tables and QR locations, and announcements.
 */
package id.ralmelin.backend

import id.ralmelin.admin.data.AnnouncementDto
import id.ralmelin.admin.data.AnnouncementsResponse
import id.ralmelin.admin.data.AppearanceResponse
import id.ralmelin.admin.data.CheckoutConfigDto
import id.ralmelin.admin.data.CheckoutDeliveryDto
import id.ralmelin.admin.data.CheckoutPaymentDto
import id.ralmelin.admin.data.CheckoutShowDto
import id.ralmelin.admin.data.CheckoutStyleDto
import id.ralmelin.admin.data.CustomQrLocationDto
import id.ralmelin.admin.data.DayHoursDto
import id.ralmelin.admin.data.EtaSettingsDto
import id.ralmelin.admin.data.HourRangeDto
import id.ralmelin.admin.data.StoreProfileDto
import id.ralmelin.admin.data.StoreSettingsResponse
import id.ralmelin.admin.data.TablesResponse
import id.ralmelin.admin.data.UniqueCodeDto
import java.time.LocalDate

private const val MAX_ANNOUNCEMENTS = 5

internal fun Backend.settings(s: Shop, message: String?) =
    StoreSettingsResponse(true, s.profile.copy(footerAllowed = true), s.hours, s.eta, storeDto(s), message)

internal fun Backend.settingsUpdate(c: Call): StoreSettingsResponse {
    val s = c.shop
    val b = c.json
    val e = Errors()
    val p = gson.fromJson(b, StoreProfileDto::class.java)
    fun t(v: String?) = v.orEmpty().trim()
    val name = t(p.name)
    e.check(name.isNotEmpty(), "name", "Nama toko wajib diisi.")
    val color = t(p.brandColor)
    e.check(COLOR.matches(color), "brand_color", "Warna brand harus format #rrggbb.")
    val sent = b.arr("hours")?.let { gson.fromJson(it, Array<DayHoursDto>::class.java).toList() }.orEmpty()
    sent.forEach { e.check(it.key in DAY_KEYS, "hours", "Hari ${it.key} tidak dikenal.") }
    val hours = s.hours.map { day ->
        sent.firstOrNull { it.key == day.key }?.let { day.copy(on = it.on, ranges = (it.ranges as List<HourRangeDto>?).orEmpty()) } ?: day
    }
    hours.forEach { day ->
        e.check(day.ranges.all { HHMM.matches(it.o) && HHMM.matches(it.c) && it.o < it.c }, "hours", "Jam buka harus sebelum jam tutup (${day.label}).")
    }
    val eta = b.obj("eta")?.let { gson.fromJson(it, EtaSettingsDto::class.java) } ?: s.eta
    e.check(listOf(eta.normal, eta.large, eta.over, eta.done).all { it >= 0 }, "eta", "Estimasi waktu tidak boleh negatif.")
    e.throwIfAny()
    val open = hours.firstOrNull { it.on && it.ranges.isNotEmpty() }?.ranges
    s.profile = StoreProfileDto(
        name, t(p.description), color.lowercase(), t(p.whatsappNumber), t(p.locationLabel), t(p.address), t(p.mapsUrl),
        open?.first()?.o ?: "08:00", open?.last()?.c ?: "21:00", p.hoursEnabled, p.forceClosed, t(p.receiptTop), t(p.receiptBottom), true,
    )
    s.hours = hours
    s.eta = eta
    return settings(s, "Pengaturan toko disimpan.")
}

// ---- appearance: checkout configuration and logos ----

internal fun Backend.appearance(s: Shop, message: String?) = AppearanceResponse(
    true, mediaUrl(s.logoBar), mediaUrl(s.logoHome), s.logoBar != null, s.logoHome != null, s.checkout, storeDto(s), message,
)

internal fun Backend.appearanceCheckout(c: Call): AppearanceResponse {
    val s = c.shop
    val b = c.json
    val e = Errors()
    val cur = s.checkout
    val texts = b.obj("texts")?.entrySet()?.associate { it.key to (if (it.value.isJsonPrimitive) it.value.asString else "") } ?: cur.texts
    val show = b.obj("show")?.let { CheckoutShowDto(it.bool("note") ?: cur.show.note, it.bool("promo") ?: cur.show.promo) } ?: cur.show
    val style = b.obj("style")?.let { CheckoutStyleDto(it.str("accent") ?: cur.style.accent, it.str("button_shape") ?: cur.style.buttonShape) } ?: cur.style
    e.check(COLOR.matches(style.accent), "accent", "Warna aksen harus format #rrggbb.")
    e.check(style.buttonShape in setOf("rounded", "pill", "square"), "button_shape", "Bentuk tombol harus rounded, pill atau square.")
    val sent = b.arr("delivery")?.let { gson.fromJson(it, Array<CheckoutDeliveryDto>::class.java).toList() }.orEmpty()
    val delivery = cur.delivery.map { d ->
        sent.firstOrNull { it.id == d.id }?.let {
            d.copy(label = (it.label as String?).orEmpty().trim().ifEmpty { d.label }, fee = it.fee, min = it.min,
                desc = (it.desc as List<String>?).orEmpty(), address = it.address, enabled = it.enabled)
        } ?: d
    }
    e.check(delivery.all { it.fee >= 0 && it.min >= 0 }, "delivery", "Ongkir dan minimum belanja tidak boleh negatif.")
    val deleted = b.arr("deleted_payments")?.map { it.asString }.orEmpty().toSet()
    val flags = b.arr("payments")?.map { it.asJsonObject }.orEmpty()
    var payments = cur.payments.filter { !(it.custom && it.id in deleted) }.map { p ->
        flags.firstOrNull { it.str("id") == p.id }?.bool("enabled")?.let { p.copy(enabled = it) } ?: p
    }
    val unique = b.obj("unique_code")?.let { gson.fromJson(it, UniqueCodeDto::class.java) } ?: cur.uniqueCode
    e.check(unique.mode == "random" || unique.mode == "fixed", "unique_code", "Mode kode unik harus random atau fixed.")
    e.check(unique.min in 1..999 && unique.max in 1..999 && unique.min <= unique.max, "unique_code", "Kode unik harus 1 sampai 999, minimal tidak melebihi maksimal.")
    e.check(unique.mode != "fixed" || unique.fixed in 1..999, "unique_code", "Kode unik tetap harus 1 sampai 999.")
    val added = b.obj("new_payment")
    val kind = added?.str("kind")
    if (added != null) {
        e.check(kind == "bank" || kind == "qris", "kind", "Jenis metode pembayaran harus bank atau qris.")
        e.check(added.str("label").orEmpty().isNotBlank(), "label", "Label metode pembayaran wajib diisi.")
        if (kind == "bank") e.check(added.str("account_no").orEmpty().isNotBlank(), "account_no", "Nomor rekening wajib diisi.")
        if (kind == "qris") e.check(added.str("qr_payload").orEmpty().isNotBlank(), "qr_payload", "Data QRIS wajib diisi.")
    }
    e.throwIfAny()
    if (added != null) {
        fun v(k: String) = added.str(k).orEmpty().trim()
        payments = payments + CheckoutPaymentDto(
            id = "custom-${++s.paymentSeq}", label = v("label"), type = kind!!, enabled = true, bank = v("bank"),
            accountNo = v("account_no"), accountName = v("account_name"), note = v("note"), custom = true,
            hasQr = kind == "qris", qrPayload = v("qr_payload"),
        )
    }
    s.checkout = CheckoutConfigDto(texts, show, style, delivery, payments, unique)
    return appearance(s, "Pengaturan checkout disimpan.")
}

internal fun Backend.appearanceLogos(c: Call): AppearanceResponse {
    val s = c.shop
    val e = Errors()
    val bar = c.parts["logo_bar"]?.takeIf { it.isFile && it.bytes.isNotEmpty() }
    val home = c.parts["logo_home"]?.takeIf { it.isFile && it.bytes.isNotEmpty() }
    for ((key, part) in listOf("logo_bar" to bar, "logo_home" to home)) {
        if (part == null) continue
        e.check(isImage(part), key, "Logo harus berupa gambar.")
        e.check(part.bytes.size <= MAX_PHOTO_BYTES, key, "Ukuran logo maksimal 2 MB.")
    }
    e.throwIfAny()
    if (bar != null || c.text("remove_logo_bar") == "1") s.logoBar = s.logoBar?.let { media.remove(it); null }
    if (home != null || c.text("remove_logo_home") == "1") s.logoHome = s.logoHome?.let { media.remove(it); null }
    bar?.let { s.logoBar = putMedia("logo-bar", it) }
    home?.let { s.logoHome = putMedia("logo-home", it) }
    return appearance(s, "Logo disimpan.")
}

// ---- tables and QR locations ----

internal fun Backend.tables(s: Shop, message: String?) = TablesResponse(
    true, s.tables, baseUrl + "s/" + s.slug, s.name, s.checkout.delivery.any { it.id == "dine_in" && it.enabled }, s.locations.toList(), message,
)

internal fun Backend.tablesUpdate(c: Call): TablesResponse {
    val n = c.json.int("tables")
    if (n == null || n !in 1..99) fail("tables", "Jumlah meja harus 1 sampai 99.")
    c.shop.tables = n
    return tables(c.shop, "Jumlah meja disimpan.")
}

internal fun Backend.locationAdd(c: Call): TablesResponse {
    val s = c.shop
    val label = c.json.str("label").orEmpty().trim()
    val type = c.json.str("type").orEmpty()
    if (label.isEmpty()) fail("label", "Nama lokasi wajib diisi.")
    if (type != "dine" && type != "takeaway") fail("type", "Jenis lokasi harus dine atau takeaway.")
    if (s.locations.any { it.label.equals(label, ignoreCase = true) }) conflict("Lokasi $label sudah ada.")
    s.locations += CustomQrLocationDto("loc-${++s.locationSeq}", label, type)
    return tables(s, "Lokasi $label ditambahkan.")
}

internal fun Backend.locationRemove(c: Call): TablesResponse {
    if (!c.shop.locations.removeIf { it.id == c.params[0] }) notFound("Lokasi tidak ditemukan.")
    return tables(c.shop, "Lokasi dihapus.")
}

// ---- announcements ----

internal fun announcements(s: Shop, message: String?) =
    AnnouncementsResponse(true, s.announcements.toList(), MAX_ANNOUNCEMENTS, LocalDate.now().toString(), message)

private fun announcementOf(c: Call, id: String) = c.shop.announcements.firstOrNull { it.id == id } ?: notFound("Pengumuman tidak ditemukan.")

internal fun announcementSave(c: Call): AnnouncementsResponse {
    val s = c.shop
    val b = c.json
    val e = Errors()
    val old = b.str("id")?.trim()?.takeIf { it.isNotEmpty() }?.let { announcementOf(c, it) }
    if (old == null && s.announcements.size >= MAX_ANNOUNCEMENTS) throw ApiException(422, "Maksimal $MAX_ANNOUNCEMENTS pengumuman.")
    fun v(k: String) = b.str(k).orEmpty().trim()
    val type = v("type")
    e.check(v("title").isNotEmpty(), "title", "Judul pengumuman wajib diisi.")
    e.check(type in setOf("info", "promo", "libur"), "type", "Jenis pengumuman harus info, promo atau libur.")
    if (type == "promo") e.check(v("code").isNotEmpty(), "code", "Kode promo wajib diisi untuk pengumuman promo.")
    if (type == "libur") e.check(v("notice_from").isNotEmpty(), "notice_from", "Tanggal mulai pemberitahuan libur wajib diisi.")
    for (k in listOf("starts", "ends", "notice_from")) e.check(v(k).isEmpty() || parseDate(v(k)) != null, k, "Tanggal harus berformat yyyy-MM-dd.")
    e.check(v("starts").isEmpty() || v("ends").isEmpty() || v("starts") <= v("ends"), "ends", "Tanggal selesai tidak boleh sebelum tanggal mulai.")
    e.throwIfAny()
    val item = AnnouncementDto(old?.id ?: "ann-${++s.announcementSeq}", type, v("title"), v("body"), v("code"), v("starts"), v("ends"),
        if (type == "libur") v("notice_from") else "", old?.active ?: true)
    if (old == null) s.announcements += item else s.announcements[s.announcements.indexOf(old)] = item
    return announcements(s, "Pengumuman disimpan.")
}

internal fun announcementToggle(c: Call): AnnouncementsResponse {
    val a = announcementOf(c, c.params[0])
    val s = c.shop
    s.announcements[s.announcements.indexOf(a)] = a.copy(active = !a.active)
    return announcements(s, if (a.active) "Pengumuman disembunyikan." else "Pengumuman ditampilkan.")
}

internal fun announcementDelete(c: Call): AnnouncementsResponse {
    val a = announcementOf(c, c.params[0])
    c.shop.announcements.remove(a)
    return announcements(c.shop, "Pengumuman dihapus.")
}
