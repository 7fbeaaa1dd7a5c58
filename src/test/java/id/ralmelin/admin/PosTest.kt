/*
 * Runs the cashier flow against the backend: it builds carts with options, discounts, categories
 * and payment choices, then reads back through the API client what the server stored. The other
 * two tests cut the server off. Once it happens before checkout, so the order is queued offline
 * and synced by hand. Once it happens while a request is in flight, so the app queues an order the
 * server already took, and the final count shows that the resend is stored only once.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolls first, since the target may lie outside the visible area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /** The orders the server holds, oldest first, read through the app's own API client. */
    private fun serverOrders() = runBlocking { ApiClient.create(SessionManager(compose.activity)).orders().body()!!.orders.reversed() }

    @Test
    fun cashierMakesTwoOrders() {
        compose.login()
        compose.waitForText("Nasi Goreng")
        compose.onNodeWithText("Checkout").assertIsNotEnabled()

        // Nasi Goreng with Extra Pedas (+2000) and Telur (+4000), two Es Teh, 10% off, cash 50000.
        compose.onNodeWithText("Nasi Goreng").performClick()
        compose.waitForText("Extra Pedas")
        compose.onNodeWithText("Extra Pedas").performClick()
        compose.onNodeWithText("Telur").performClick()
        // The button already prices the options: Nasi Goreng's base 25.000 + 2.000 + 4.000 =
        // 31.000.
        compose.onNodeWithText("Tambah · Rp 31.000").performClick()
        compose.onNodeWithText("Es Teh").performClick()
        compose.onNodeWithContentDescription("Tambah Es Teh").performClick()
        // Two Es Teh at 5.000 each bring the cart to 31.000 + 10.000 = 41.000.
        compose.waitForText("Rp 41.000")
        compose.onNodeWithText("Checkout").performClick()
        compose.typeInto("Nilai diskon", "10")
        compose.typeInto("Uang diterima", "50000")
        // 10% of 41.000 is 4.100, leaving 36.900; the 50.000 cash then gives 13.100 change, and
        // all three amounts are checked on the success screen.
        click("Buat Pesanan · Rp 36.900")
        compose.waitForText("Pesanan berhasil dibuat")
        compose.onNodeWithText("Rp 36.900").assertExists()
        compose.onNodeWithText("Hemat Rp 4.100").assertExists()
        compose.onNodeWithText("Rp 13.100").assertExists()
        compose.screenshot("pos-success")
        click("Pesanan Baru")

        // A removed line empties the cart again; then Mie Ayam and two Kentang Goreng by category,
        // 5000 off, dine-in table 3, QRIS not yet paid.
        click("Snack")
        compose.onNodeWithText("Kentang Goreng").performClick()
        compose.onNodeWithContentDescription("Hapus Kentang Goreng").performClick()
        compose.onNodeWithText("Checkout").assertIsNotEnabled()
        compose.onNodeWithText("Kentang Goreng").performClick()
        compose.onNodeWithContentDescription("Tambah Kentang Goreng").performClick()
        click("Makanan")
        compose.onNodeWithText("Mie Ayam").performClick()
        compose.onNodeWithText("Checkout").performClick()
        click("3")
        click("Nominal (Rp)")
        compose.typeInto("Nilai diskon", "5000")
        click("QRIS")
        click("Tandai lunas")
        // Two Kentang Goreng at 12.000 plus Mie Ayam at 20.000 make 44.000, less the 5.000 nominal
        // discount.
        click("Buat Pesanan · Rp 39.000")
        compose.waitForText("Pesanan berhasil dibuat")

        val orders = serverOrders()
        assertEquals(listOf(36900L, 39000L), orders.map { it.total })
        // The Nasi Goreng line carries the option surcharges in its price and the option names in
        // its note.
        assertEquals(listOf(31000L, 5000L), orders[0].items.map { it.price })
        assertEquals("Extra Pedas, Telur", orders[0].items[0].note)
        // The cash order is stored as paid, and the QRIS one is left unpaid as waiting.
        assertEquals(listOf("paid", "waiting"), orders.map { it.status })
        assertEquals("3", orders[1].tableNo)
    }

    @Test
    fun offlineOrderIsQueuedThenSynced() {
        compose.login()
        compose.waitForText("Kopi Susu")
        backend.backend!!.stop()
        // The device is online but the server is gone: back on the Kasir tab, the cached catalog shows.
        compose.onNodeWithText("Produk").performClick()
        compose.onNodeWithText("Kasir").performClick()
        compose.waitForText("Katalog offline (tersimpan)")
        compose.onNodeWithText("Kopi Susu").performClick()
        compose.onNodeWithText("Kentang Goreng").performClick()
        compose.onNodeWithText("Checkout").performClick()
        // Kopi Susu 18.000 + Kentang Goreng 12.000, charged from the cached catalog while no
        // server answers.
        click("Buat Pesanan · Rp 30.000")
        compose.waitForText("Menunggu koneksi")
        compose.waitForText("1 transaksi offline belum tersinkron")
        compose.waitForText("Sinkron") // the automatic try has failed

        // The server is back.
        backend.backend!!.start()
        compose.onNodeWithText("Sinkron").performClick()
        // The pending banner, matched by substring, must disappear once the manual sync has
        // reached the restarted server.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("transaksi offline", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(30000L), serverOrders().map { it.total })
    }

    @Test
    fun anOrderWhoseAnswerIsLostIsKeptOverLogoutAndStoredOnce() {
        compose.login()
        compose.waitForText("Kopi Susu")
        compose.onNodeWithText("Kopi Susu").performClick()
        compose.onNodeWithText("Checkout").performClick()
        // The server takes the order, then goes down before it answers: the app queues it.
        val server = backend.backend!!
        synchronized(server.lock) {
            click("Buat Pesanan · Rp 18.000")
            // Polls every 10 ms until a thread running backend code is BLOCKED, meaning the
            // request has reached the server and is waiting on the lock the test holds. Only then
            // is the server stopped, so the app never gets its answer.
            while (Thread.getAllStackTraces().keys.none { t -> t.state == Thread.State.BLOCKED && t.stackTrace.any { it.className.startsWith("id.ralmelin.backend") } }) Thread.sleep(10)
            server.stop()
            compose.waitForText("Menunggu koneksi")
        }
        // Logout keeps the queue; after the next login the resend carries the ref already sent.
        compose.onNodeWithText("Pengaturan").performClick()
        compose.onNodeWithText("Keluar").performScrollTo().performClick()
        // The server is restarted before the next login so the queued order can be sent right
        // after it.
        server.start()
        compose.waitForText("Ingat email saya")
        compose.typeInto("Kata sandi", SEEDED_PASSWORD) // the email is remembered
        compose.onNodeWithText("Masuk").performClick()
        compose.waitForToast("Sinkronisasi: 1 transaksi offline berhasil dikirim ke server.")
        // A single stored order of 18.000 shows that the resend did not create a second one.
        assertEquals(listOf(18000L), serverOrders().map { it.total })
    }
}
