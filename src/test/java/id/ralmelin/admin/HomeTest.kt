/*
 * Checks the sales summary: two orders placed through the app's own API client after login must
 * show as today's revenue and chart bar. After the backend stops, the summary reopens from its
 * cached copy with an offline note.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.PosOrderItemReq
import id.ralmelin.admin.data.PosOrderRequest
import id.ralmelin.admin.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openSummary() {
        // Matched together with a click action so the tap lands on the clickable settings entry,
        // not on another node showing the same text.
        compose.onNode(hasText("Pengaturan") and hasClickAction()).performClick()
        compose.onNodeWithText("Omzet, pesanan & produk terlaris").performScrollTo().performClick()
        compose.waitForText("Pesanan hari ini")
    }

    @Test
    fun todaysOrdersShowAndTheCachedSummaryShowsOffline() {
        compose.login()
        compose.waitForText("Pengaturan")
        runBlocking {
            val api = ApiClient.create(SessionManager(compose.activity))
            val ids = api.posInit().body()!!.products.associate { it.name to it.id }
            api.posOrder(PosOrderRequest(listOf(PosOrderItemReq(ids.getValue("Mie Ayam"), 2))))
            api.posOrder(PosOrderRequest(listOf(PosOrderItemReq(ids.getValue("Kentang Goreng"), 1))))
        }
        openSummary()
        // 2 × Mie Ayam at 20.000 plus 1 × Kentang Goreng at 12.000 gives 52.000; these prices
        // follow from the cashier totals in PosTest.
        compose.waitForText("Rp 52.000")
        compose.waitForText("Kemarin 0")
        compose.waitForText("Mie Ayam")
        // Today's bar of the chart holds both orders.
        compose.waitUntil { compose.onAllNodesWithContentDescription("2 pesanan, Rp 52.000", substring = true).fetchSemanticsNodes().size == 1 }
        compose.screenshot("home")

        // With the server gone, the reopened summary can only come from the cache, and it must
        // still show the same 52.000.
        backend.backend!!.stop()
        openSummary()
        compose.waitForText("Offline — menampilkan ringkasan terakhir.")
        compose.waitForText("Rp 52.000")
    }
}
