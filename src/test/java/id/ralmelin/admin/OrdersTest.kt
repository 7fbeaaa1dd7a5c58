/*
 * Tests the Pesanan tab: orders are created through the app's API client, then the test walks the
 * status tabs, searches, changes statuses from the detail, and checks the cached list once the
 * server is gone. The status tabs sit in a horizontal row that may need scrolling, so tab scrolls
 * it to a label before tapping. act waits until each given label, count included, can be scrolled
 * to.
 */
package id.ralmelin.admin

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.PosOrderItemReq
import id.ralmelin.admin.data.PosOrderRequest
import id.ralmelin.admin.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class OrdersTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Logs in, makes cashier orders through the app's own client and opens the Pesanan tab. */
    private fun openOrders(vararg orders: PosOrderRequest) {
        compose.login()
        compose.waitForText("Pesanan")
        val api = ApiClient.create(SessionManager(ApplicationProvider.getApplicationContext<Context>()))
        runBlocking {
            // Every order gets one unit of the first product without options, noted "tanpa
            // sambal", replacing the empty item list from order(); check fails the test unless the
            // server answers ok.
            val productId = api.posInit().body()!!.products.first { it.options.isEmpty() }.id
            orders.forEach { check(api.posOrder(it.copy(items = listOf(PosOrderItemReq(productId, 1, "tanpa sambal")))).body()?.ok == true) }
        }
        compose.onNodeWithText("Pesanan").performClick()
    }

    private fun order(name: String, payment: String = "cash", paid: Boolean = false) =
        PosOrderRequest(emptyList(), customerName = name, paymentMethod = payment, markPaid = paid)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun search(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    /**
     * The node must both scroll to children and have a horizontal scroll range, which keeps
     * vertical scrollers out of the match.
     */
    private fun tabRow() = compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))

    /** Taps a status tab, scrolling the tab row to it first. */
    private fun tab(label: String) {
        tabRow().performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    /** Taps [button] in the open detail and waits for the tab counts it leads to. */
    private fun act(button: String, vararg tabs: String) {
        compose.onNodeWithText(button).performClick()
        // performScrollToNode throws while no child has the label; runCatching turns that into
        // false, so waitUntil keeps retrying for up to 15 s.
        tabs.forEach { compose.waitUntil(15_000) { runCatching { tabRow().performScrollToNode(hasText(it)) }.isSuccess } }
    }

    @Test
    fun tabsCountsSearchAndStatusChanges() {
        openOrders(order("Ayu"), order("Budi", payment = "qris"), order("Citra", paid = true), order("Dedi"))
        // Ayu and Dedi are unpaid cash, Budi waits on QRIS and Citra is paid: 2 + 1 = 3 need
        // checking, out of 4.
        compose.waitForText("3 perlu cek · 4 total")
        compose.onNodeWithText("Semua tanggal").performClick()
        compose.waitForText("Hari ini")
        val tabs = mapOf("Semua (4)" to "ABCD", "Belum bayar (2)" to "AD", "Menunggu (1)" to "B", "Lunas (1)" to "C", "Selesai (0)" to "", "Batal (0)" to "")
        for ((label, initials) in tabs) {
            tab(label)
            // Each name must be shown exactly when its first letter is in the tab's initials, so
            // "Belum bayar (2)" shows only Ayu and Dedi, and an empty string shows nobody.
            compose.waitUntil(15_000) { listOf("Ayu", "Budi", "Citra", "Dedi").all { shows(it) == (it[0] in initials) } }
        }
        compose.waitForText("Belum ada pesanan")
        tab("Semua (4)")

        search("ayu")
        // While the search is active the counts cover only matching orders, so Semua drops to 1,
        // and Ayu's change below moves them to Lunas (1) and Belum bayar (0).
        compose.waitForText("Semua (1)")
        compose.waitUntil { !shows("Budi") }
        compose.onNodeWithText("Ayu").performClick()
        compose.waitForText("tanpa sambal")
        act("Tandai lunas", "Lunas (1)", "Belum bayar (0)")
        compose.onNodeWithText("Diproses").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Diproses").fetchSemanticsNodes().size == 3 }
        Espresso.pressBack()

        search("")
        // The tab row may be scrolled past "Semua": the header shows the total too.
        compose.waitForText("2 perlu cek · 4 total")
        compose.onNodeWithText("Citra").performClick()
        act("Tandai selesai", "Selesai (1)", "Lunas (1)")
        Espresso.pressBack()
        compose.onNodeWithText("Dedi").performClick()
        act("Batalkan pesanan", "Batal (1)", "Belum bayar (0)")
        // Dedi's cancellation leaves only Budi, still waiting on QRIS, to check.
        compose.waitForText("1 perlu cek · 4 total")
        Espresso.pressBack()

        search("zzz")
        compose.waitForText("Tidak ada pesanan yang cocok dengan \"zzz\"")
    }

    @Test
    fun cachedListShowsWhenTheServerIsUnreachable() {
        openOrders(order("Ayu"))
        compose.waitForText("Ayu")
        backend.backend!!.stop()
        // Switching to Produk and back makes the Pesanan tab load again, this time against the
        // stopped server.
        compose.onNodeWithText("Produk").performClick()
        compose.onNodeWithText("Pesanan").performClick()
        compose.waitForText("Server tidak terjangkau. Menampilkan data tersimpan.")
        compose.waitForText("Ayu")
    }
}
