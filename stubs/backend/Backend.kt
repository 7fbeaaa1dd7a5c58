/*
 * Backend stand-in. The app's REST server is not part of this repository and can't be had, so this
 * is a small working replacement for it: a plain JDK HTTP server on 127.0.0.1 that answers every
 * path that id.ralmelin.admin.data.RalmelinApi calls, with in-memory state and real rules. It is not
 * the product's server and ships with no app build; tests start it in-process on a free port and
 * the README starts it standalone.
 */
package id.ralmelin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import id.ralmelin.admin.data.StoreDto
import id.ralmelin.admin.data.formatRp
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Backend(private val requestedPort: Int = 0, internal val resendCooldownSeconds: Int = 60) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    // All state, guarded by one lock.
    internal val lock = Any()
    internal val shops = mutableListOf<Shop>()
    internal val users = mutableListOf<UserRec>()
    internal val tokens = HashMap<String, UserRec>()
    internal val pending = LinkedHashMap<String, Pending>()
    internal val media = HashMap<String, Pair<String, ByteArray>>()
    internal val voucherDays = mapOf("GRATIS30" to 30)
    internal var shopSeq = 0
    internal var userSeq = 0
    internal var productSeq = 0
    internal var orderSeq = 0
    internal var customerSeq = 0
    internal var promoSeq = 0
    internal var invoiceSeq = 0
    internal var mediaSeq = 0

    init { seed() }

    private enum class Auth { NONE, SESSION, ACTIVE }

    private class Route(val method: String, pattern: String, val auth: Auth, val handler: (Call) -> Any) {
        val segments = pattern.split('/')
        fun matches(path: List<String>) = path.size == segments.size && segments.indices.all { segments[it] == "*" || segments[it] == path[it] }
        fun params(path: List<String>) = segments.indices.filter { segments[it] == "*" }.map { path[it] }
    }

    // SESSION: a valid token; ACTIVE: a valid token and a store whose subscription has not ended.
    private val routes = listOf(
        Route("POST", "login", Auth.NONE) { login(it) },
        Route("POST", "register", Auth.NONE) { register(it) },
        Route("POST", "register/verify", Auth.NONE) { registerVerify(it) },
        Route("POST", "register/resend", Auth.NONE) { registerResend(it) },
        Route("POST", "logout", Auth.SESSION) { logout(it) },
        Route("GET", "subscription", Auth.SESSION) { subscription(it) },
        Route("POST", "subscription/google-play", Auth.SESSION) { googlePlay() },
        Route("POST", "subscription/invoice", Auth.SESSION) { createInvoice(it, "transfer") },
        Route("POST", "subscription/invoice/*/proof", Auth.SESSION) { invoiceProof(it) },
        Route("POST", "subscription/invoice/*/cancel", Auth.SESSION) { invoiceCancel(it) },
        Route("POST", "subscription/voucher", Auth.SESSION) { redeemVoucher(it) },
        Route("POST", "subscription/qris", Auth.SESSION) { createInvoice(it, "qris") },
        Route("GET", "notif/poll", Auth.ACTIVE) { notifPoll(it) },
        Route("GET", "home", Auth.ACTIVE) { home(it) },
        Route("GET", "orders", Auth.ACTIVE) { orders(it) },
        Route("GET", "orders/*", Auth.ACTIVE) { orderShow(it) },
        Route("POST", "orders/*/status", Auth.ACTIVE) { orderStatus(it) },
        Route("POST", "orders/*/fulfillment", Auth.ACTIVE) { orderFulfillment(it) },
        Route("GET", "pos/init", Auth.ACTIVE) { posInit(it) },
        Route("POST", "pos/order", Auth.ACTIVE) { posOrder(it) },
        Route("GET", "stats", Auth.ACTIVE) { stats(it) },
        Route("GET", "customers", Auth.ACTIVE) { customers(it) },
        Route("GET", "customers/*", Auth.ACTIVE) { customerShow(it) },
        Route("POST", "customers/*/note", Auth.ACTIVE) { customerNote(it) },
        Route("GET", "products", Auth.ACTIVE) { products(it) },
        Route("POST", "products", Auth.ACTIVE) { saveProduct(it, null) },
        Route("POST", "products/*", Auth.ACTIVE) { saveProduct(it, it.shop.product(it.id())) },
        Route("DELETE", "products/*", Auth.ACTIVE) { deleteProduct(it) },
        Route("POST", "products/*/toggle", Auth.ACTIVE) { productToggle(it, soldOut = false) },
        Route("POST", "products/*/soldout", Auth.ACTIVE) { productToggle(it, soldOut = true) },
        Route("POST", "products/*/stock", Auth.ACTIVE) { productStock(it) },
        Route("GET", "promos", Auth.ACTIVE) { promos(it) },
        Route("POST", "promos", Auth.ACTIVE) { promoCreate(it) },
        Route("POST", "promos/flash", Auth.ACTIVE) { flashCreate(it) },
        Route("POST", "promos/*/toggle", Auth.ACTIVE) { promoToggle(it) },
        Route("DELETE", "promos/*", Auth.ACTIVE) { promoDelete(it) },
        Route("GET", "tv", Auth.ACTIVE) { tv(it) },
        Route("POST", "tv", Auth.ACTIVE) { tvUpdate(it) },
        Route("GET", "settings", Auth.ACTIVE) { settings(it.shop, null) },
        Route("POST", "settings", Auth.ACTIVE) { settingsUpdate(it) },
        Route("GET", "appearance", Auth.ACTIVE) { appearance(it.shop, null) },
        Route("POST", "appearance/checkout", Auth.ACTIVE) { appearanceCheckout(it) },
        Route("POST", "appearance/logos", Auth.ACTIVE) { appearanceLogos(it) },
        Route("GET", "tables", Auth.ACTIVE) { tables(it.shop, null) },
        Route("POST", "tables", Auth.ACTIVE) { tablesUpdate(it) },
        Route("POST", "tables/locations", Auth.ACTIVE) { locationAdd(it) },
        Route("DELETE", "tables/locations/*", Auth.ACTIVE) { locationRemove(it) },
        Route("GET", "announcements", Auth.ACTIVE) { announcements(it.shop, null) },
        Route("POST", "announcements", Auth.ACTIVE) { announcementSave(it) },
        Route("POST", "announcements/*/toggle", Auth.ACTIVE) { announcementToggle(it) },
        Route("DELETE", "announcements/*", Auth.ACTIVE) { announcementDelete(it) },
    )

    fun start(): Backend {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.createContext("/") { handle(it) }
        executor = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    /** The last verification code made for a pending registration of [email] (the stand-in for the e-mail). */
    fun lastCode(email: String): String? = synchronized(lock) {
        pending.values.lastOrNull { it.email.equals(email.trim(), ignoreCase = true) }?.code
    }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath
            when {
                path.startsWith(API) -> api(ex, path.removePrefix(API), body)
                path.startsWith("/media/") -> {
                    val file = synchronized(lock) { media[path.removePrefix("/media/")] }
                    if (file == null) sendJson(ex, 404, ApiException(404, "File tidak ditemukan.").body())
                    else send(ex, 200, file.second, file.first)
                }
                path.startsWith("/pay/") -> payPage(ex, URLDecoder.decode(path.removePrefix("/pay/"), UTF_8))
                else -> sendJson(ex, 404, ApiException(404, "Halaman tidak ditemukan.").body())
            }
        } catch (e: Exception) {
            runCatching { sendJson(ex, 500, ApiException(500, "Kesalahan server: ${e.message}").body()) }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, rest: String, body: ByteArray) {
        try {
            val path = rest.trim('/').split('/').map { URLDecoder.decode(it, UTF_8) }
            val matching = routes.filter { it.matches(path) }
            val route = matching.firstOrNull { it.method == ex.requestMethod }
                ?: throw if (matching.isEmpty()) ApiException(404, "Halaman tidak ditemukan.") else ApiException(405, "Metode tidak didukung.")
            val call = Call(route.params(path), parseQuery(ex.requestURI.rawQuery), ex.requestHeaders, body)
            val result = synchronized(lock) {
                if (route.auth != Auth.NONE) {
                    val token = call.headers.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
                    call.user = token?.let { tokens[it] } ?: throw ApiException(401, "Sesi berakhir, silakan login ulang.")
                    if (route.auth == Auth.ACTIVE && call.shop.expired()) throw ApiException(403, "Langganan toko sudah berakhir.")
                }
                route.handler(call)
            }
            sendJson(ex, 200, result)
        } catch (e: ApiException) {
            sendJson(ex, e.status, e.body())
        } catch (e: RuntimeException) {
            // Bodies of the wrong JSON types (a string for a list, null for a name) land here.
            System.err.println("[backend] ${ex.requestMethod} $rest: $e")
            sendJson(ex, 400, ApiException(400, "Format data tidak valid.").body())
        }
    }

    private fun payPage(ex: HttpExchange, nomor: String) {
        val inv = synchronized(lock) { shops.flatMap { it.invoices }.firstOrNull { it.nomor == nomor } }
            ?: return sendJson(ex, 404, ApiException(404, "Invoice tidak ditemukan.").body())
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>${inv.nomor}</title></head><body>" +
            "<h1>Pembayaran ${inv.nomor}</h1><p>Nominal: ${formatRp(inv.base + inv.unique)}</p>" +
            "<p>Status: ${inv.status}</p></body></html>"
        send(ex, 200, html.toByteArray(UTF_8), "text/html; charset=utf-8")
    }

    private fun sendJson(ex: HttpExchange, status: Int, value: Any) =
        send(ex, status, gson.toJson(value).toByteArray(UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    internal fun mediaUrl(name: String?) = name?.let { baseUrl + "media/" + it } ?: ""

    /** Keeps an uploaded file and returns its name under /media/. */
    internal fun putMedia(prefix: String, part: Part): String {
        val type = part.contentType ?: "application/octet-stream"
        val ext = part.filename?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() } ?: type.substringAfter('/')
        val name = "$prefix-${++mediaSeq}.$ext"
        media[name] = type to part.bytes
        return name
    }

    internal fun storeDto(s: Shop) = StoreDto(
        id = s.id, name = s.name, slug = s.slug, logoUrl = mediaUrl(s.logoBar), phone = s.profile.whatsappNumber,
        address = s.profile.address, openTime = s.profile.openTime, closeTime = s.profile.closeTime,
        storefrontUrl = baseUrl + "s/" + s.slug, isActive = !s.expired(), expired = s.expired(),
    )

    private companion object { const val API = "/api/mobile/v1/" }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val backend = Backend(port).start()
    println("Backend stand-in listening on ${backend.baseUrl}")
    println("Sign in: kasir@warungsenja.test / senja123 (active store), lama@tokolama.test / lama123 (subscription ended)")
}
