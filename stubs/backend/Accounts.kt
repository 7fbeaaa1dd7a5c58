/*
 * Part of the backend stand-in for the app's server (which is not in this repo): sign-in,
 * registration with an e-mailed code (printed on the console here), and the store subscription.
 * Nothing here extends a subscription except a seeded voucher; Google Play can't be verified.
 */
package id.ralmelin.backend

import id.ralmelin.admin.data.ApiError
import id.ralmelin.admin.data.LoginResponse
import id.ralmelin.admin.data.RegisterResponse
import id.ralmelin.admin.data.SubActionResponse
import id.ralmelin.admin.data.SubHistoryItemDto
import id.ralmelin.admin.data.SubInvoiceDto
import id.ralmelin.admin.data.SubPackageDto
import id.ralmelin.admin.data.SubPaymentMethodsDto
import id.ralmelin.admin.data.SubPricingDto
import id.ralmelin.admin.data.SubStatusDto
import id.ralmelin.admin.data.SubUsageDto
import id.ralmelin.admin.data.SubVoucherDto
import id.ralmelin.admin.data.SubscriptionResponse
import id.ralmelin.admin.data.UserDto
import java.security.SecureRandom
import java.time.LocalDateTime

private val random = SecureRandom()
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val SLUG = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")
private const val QUOTA_BYTES = 100L * 1024 * 1024
internal val PACKAGES = listOf(
    SubPackageDto(1, "1 Bulan", 10000), SubPackageDto(3, "3 Bulan", 30000),
    SubPackageDto(6, "6 Bulan", 50000, 10000, "Hemat Rp 10.000"), SubPackageDto(12, "12 Bulan", 100000, 20000, "Hemat Rp 20.000"),
)
private val INVOICE_LABELS = mapOf("menunggu" to "Menunggu pembayaran", "diperiksa" to "Menunggu verifikasi", "batal" to "Dibatalkan",
    "kedaluwarsa" to "Kedaluwarsa", "lunas" to "Lunas")

private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

internal fun Backend.login(c: Call): LoginResponse {
    val email = c.json.str("email").orEmpty().trim()
    val password = c.json.str("password").orEmpty()
    val user = users.firstOrNull { it.email.equals(email, ignoreCase = true) && it.password == password }
        ?: throw ApiException(401, "Email atau kata sandi salah.")
    return signIn(user, null)
}

private fun Backend.signIn(user: UserRec, message: String?): LoginResponse {
    val token = randomHex(20)
    tokens[token] = user
    return LoginResponse(true, token, message, UserDto(user.id, user.name, user.email), storeDto(user.shop))
}

internal fun Backend.logout(c: Call): ApiError {
    tokens.remove(c.headers.getFirst("Authorization").removePrefix("Bearer ").trim())
    return ApiError(true, "Berhasil keluar.")
}

internal fun Backend.register(c: Call): RegisterResponse {
    val b = c.json
    val e = Errors()
    val name = b.str("name").orEmpty().trim()
    val slug = b.str("slug").orEmpty().trim()
    val email = b.str("email").orEmpty().trim().lowercase()
    val wa = b.str("wa").orEmpty().trim()
    val password = b.str("password").orEmpty()
    val confirmation = b.str("password_confirmation").orEmpty()
    e.check(name.isNotEmpty(), "name", "Nama toko wajib diisi.")
    when {
        slug.isEmpty() -> e.add("slug", "Alamat toko wajib diisi.")
        !SLUG.matches(slug) -> e.add("slug", "Alamat toko hanya boleh huruf kecil, angka, dan tanda hubung.")
        shops.any { it.slug == slug } || pending.values.any { it.slug == slug && it.email != email } -> e.add("slug", "Alamat toko sudah dipakai.")
    }
    when {
        email.isEmpty() -> e.add("email", "Email wajib diisi.")
        !EMAIL.matches(email) -> e.add("email", "Format email tidak valid.")
        users.any { it.email.equals(email, ignoreCase = true) } -> e.add("email", "Email sudah terdaftar.")
    }
    when {
        wa.isEmpty() -> e.add("wa", "Nomor WhatsApp wajib diisi.")
        normalizePhone(wa).length !in 9..15 -> e.add("wa", "Nomor WhatsApp tidak valid.")
    }
    when {
        password.isEmpty() -> e.add("password", "Kata sandi wajib diisi.")
        password.length < 6 -> e.add("password", "Kata sandi minimal 6 karakter.")
    }
    when {
        confirmation.isEmpty() -> e.add("password_confirmation", "Konfirmasi kata sandi wajib diisi.")
        confirmation != password -> e.add("password_confirmation", "Konfirmasi kata sandi tidak cocok.")
    }
    e.throwIfAny()
    // A new registration for the same e-mail replaces the earlier unfinished one.
    pending.values.removeIf { it.email == email }
    val p = Pending(randomHex(16), name, slug, email, normalizePhone(wa), password, "", 0)
    pending[p.token] = p
    sendCode(p)
    return RegisterResponse(true, p.token, email, resendCooldownSeconds, "Kode verifikasi sudah dikirim ke $email.")
}

private fun sendCode(p: Pending) {
    p.code = "%06d".format(random.nextInt(1_000_000))
    p.codeAt = System.currentTimeMillis()
    println("[backend] kode verifikasi ${p.email}: ${p.code}")
}

private fun Backend.pendingOf(c: Call): Pending =
    pending[c.json.str("reg_token").orEmpty()] ?: notFound("Pendaftaran tidak ditemukan. Silakan daftar ulang.")

internal fun Backend.registerVerify(c: Call): LoginResponse {
    val p = pendingOf(c)
    val kode = c.json.str("kode").orEmpty().trim()
    if (kode.isEmpty()) fail("kode", "Kode verifikasi wajib diisi.")
    if (kode != p.code) fail("kode", "Kode verifikasi salah.")
    if (users.any { it.email.equals(p.email, ignoreCase = true) }) fail("email", "Email sudah terdaftar.")
    if (shops.any { it.slug == p.slug }) fail("slug", "Alamat toko sudah dipakai.")
    pending.remove(p.token)
    val shop = newShop(p.name, p.slug, now().plusDays(30), false, p.wa, "")
    val user = UserRec(++userSeq, p.name, p.email, p.password, shop)
    users += user
    return signIn(user, "Akun berhasil dibuat. Masa trial 30 hari dimulai.")
}

internal fun Backend.registerResend(c: Call): RegisterResponse {
    val p = pendingOf(c)
    val waited = (System.currentTimeMillis() - p.codeAt) / 1000
    if (waited < resendCooldownSeconds) {
        throw ApiException(429, "Tunggu ${resendCooldownSeconds - waited} detik lagi sebelum mengirim ulang kode.")
    }
    sendCode(p)
    return RegisterResponse(true, p.token, p.email, resendCooldownSeconds, "Kode verifikasi baru sudah dikirim ke ${p.email}.")
}

// ---- subscription ----

private fun InvoiceRec.state(now: LocalDateTime) = if (status == "menunggu" && now.isAfter(expiresAt)) "kedaluwarsa" else status
private fun InvoiceRec.open(now: LocalDateTime) = state(now) == "menunggu" || state(now) == "diperiksa"

private fun Backend.invoiceDto(inv: InvoiceRec, now: LocalDateTime) = SubInvoiceDto(
    id = inv.id, nomor = inv.nomor, bulan = inv.bulan, nominal = inv.base + inv.unique, baseAmount = inv.base,
    uniqueCode = inv.unique, metode = inv.metode, status = inv.state(now),
    linkBayar = if (inv.metode == "qris") baseUrl + "pay/" + inv.nomor else "", hasProof = inv.hasProof,
    expiresAtLabel = stampLabel(inv.expiresAt),
)

private fun voucherDto(v: VoucherUse) = SubVoucherDto(
    kode = v.kode, jenis = "hari", nilai = v.days.toLong(), hariDitambah = v.days, status = "terpakai", statusLabel = "Terpakai",
    description = "Tambah ${v.days} hari langganan", createdAt = v.at.format(STAMP),
)

internal fun maxProducts(s: Shop) = if (s.paid) 500 else 50

internal fun Backend.subscription(c: Call): SubscriptionResponse {
    val s = c.shop
    val now = now()
    val expired = s.expired(now)
    val status = SubStatusDto(
        hasExpiry = true, expired = expired, paid = s.paid, daysLeft = s.daysLeft(now), expiresAtLabel = stampLabel(s.expiresAt),
        badge = when { expired -> "Berakhir"; s.paid -> "Aktif"; else -> "Trial" }, level = s.level(now),
        summaryText = s.subscriptionText(now), trialDays = 30,
        trialPercent = if (s.paid) null else (30 - s.daysLeft(now)).coerceIn(0, 30) * 100 / 30,
    )
    val usage = SubUsageDto(
        isTrial = !s.paid, productsCount = s.products.size, maxProducts = maxProducts(s), maxPhotos = 3,
        photosUsed = s.products.count { it.imageUrl.isNotBlank() }, maxTotalPhotos = 15,
        storageBytes = mediaOf(s).sumOf { media[it]?.second?.size?.toLong() ?: 0L }, quotaBytes = QUOTA_BYTES,
    )
    val history = s.invoices.map {
        SubHistoryItemDto(it.id, it.nomor, it.bulan, it.base + it.unique, it.metode, it.state(now), INVOICE_LABELS[it.state(now)].orEmpty(),
            "", it.createdAt.format(STAMP)) to it.createdAt
    } + s.vouchers.map {
        SubHistoryItemDto(0, it.kode, maxOf(1, it.days / 30), 0, "voucher", "terpakai", "Voucher +${it.days} hari", "", it.at.format(STAMP)) to it.at
    }
    return SubscriptionResponse(
        ok = true, store = storeDto(s), status = status, usage = usage,
        pricing = SubPricingDto(10000, 120000, PACKAGES),
        paymentMethods = SubPaymentMethodsDto(true, "BCA", "1234567890", "PT Contoh Kasir"),
        activeVoucher = s.vouchers.lastOrNull()?.let { voucherDto(it) }, vouchers = s.vouchers.reversed().map { voucherDto(it) },
        activeQris = s.invoices.lastOrNull { it.metode == "qris" && it.open(now) }?.let { invoiceDto(it, now) },
        activeTransfer = s.invoices.lastOrNull { it.metode == "transfer" && it.open(now) }?.let { invoiceDto(it, now) },
        history = history.reversed().sortedByDescending { it.second }.map { it.first },
    )
}

internal fun googlePlay(): Nothing = throw ApiException(422, "Pembelian Google Play tidak dapat diverifikasi.")

internal fun Backend.createInvoice(c: Call, metode: String): SubActionResponse {
    val s = c.shop
    val now = now()
    val pkg = PACKAGES.firstOrNull { it.months == c.json.int("bulan") } ?: fail("bulan", "Paket langganan tidak valid.")
    if (s.invoices.any { it.metode == metode && it.open(now) }) {
        conflict(if (metode == "qris") "Masih ada tagihan QRIS yang belum selesai." else "Masih ada tagihan transfer yang belum selesai.")
    }
    val id = ++invoiceSeq
    val inv = InvoiceRec(id, "SUB-%04d".format(id), pkg.months, pkg.price, if (metode == "transfer") random.nextInt(999) + 1 else 0,
        metode, "menunggu", now, now.plusHours(24))
    s.invoices += inv
    val message = if (metode == "qris") "Tagihan QRIS dibuat, silakan bayar lewat tautan." else
        "Tagihan dibuat. Transfer tepat sesuai nominal sebelum ${stampLabel(inv.expiresAt)}."
    return SubActionResponse(true, message, invoiceDto(inv, now))
}

private fun invoiceOf(c: Call): InvoiceRec = c.shop.invoices.firstOrNull { it.id == c.id() } ?: notFound("Tagihan tidak ditemukan.")

internal fun Backend.invoiceProof(c: Call): SubActionResponse {
    val inv = invoiceOf(c)
    val now = now()
    if (inv.metode != "transfer") conflict("Bukti pembayaran hanya untuk tagihan transfer.")
    if (!inv.open(now)) conflict("Tagihan ini sudah tidak menunggu pembayaran.")
    val part = c.parts["bukti"]?.takeIf { it.isFile && it.bytes.isNotEmpty() } ?: fail("bukti", "Bukti pembayaran wajib diunggah.")
    if (!isImage(part)) fail("bukti", "Bukti pembayaran harus berupa gambar.")
    if (part.bytes.size > 2 * 1024 * 1024) fail("bukti", "Ukuran foto maksimal 2 MB.")
    inv.hasProof = true
    inv.status = "diperiksa"
    return SubActionResponse(true, "Bukti pembayaran terkirim, menunggu verifikasi.", invoiceDto(inv, now))
}

internal fun Backend.invoiceCancel(c: Call): SubActionResponse {
    val inv = invoiceOf(c)
    if (!inv.open(now())) conflict("Tagihan ini tidak dapat dibatalkan.")
    inv.status = "batal"
    return SubActionResponse(true, "Tagihan dibatalkan.", invoiceDto(inv, now()))
}

internal fun Backend.redeemVoucher(c: Call): SubActionResponse {
    val s = c.shop
    val kode = c.json.str("kode").orEmpty().trim().uppercase()
    if (kode.isEmpty()) fail("kode", "Kode voucher wajib diisi.")
    val days = voucherDays[kode] ?: fail("kode", "Kode voucher tidak ditemukan.")
    if (s.vouchers.any { it.kode == kode }) conflict("Kode voucher sudah pernah dipakai toko ini.")
    val now = now()
    s.expiresAt = maxOf(now, s.expiresAt).plusDays(days.toLong())
    s.vouchers += VoucherUse(kode, days, now)
    return SubActionResponse(true, "Voucher dipakai: langganan bertambah $days hari, sampai ${dateLabel(s.expiresAt.toLocalDate())}.")
}
