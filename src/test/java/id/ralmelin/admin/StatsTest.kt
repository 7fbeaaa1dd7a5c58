/*
 * Places two orders, then checks the Laporan page for each period: revenue and paid count by
 * default, growth from zero for today, and zero values for yesterday.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.ralmelin.admin.data.formatRp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The report follows the recorded orders per period; an empty period shows zeros.
@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun heroFollowsTheOrdersPerPeriod() {
        compose.login()
        compose.waitForText("Warung Senja")
        val orders = compose.placeOrders(
            Triple("Rina", "081211112222", mapOf("Mie Ayam" to 2, "Es Teh" to 1)),
            Triple("Doni", "", mapOf("Kentang Goreng" to 1)),
        )
        // The expected revenue comes from the totals the server returned for the placed orders,
        // formatted with the app's own formatRp.
        val revenue = formatRp(orders.sumOf { it.total })
        compose.onNodeWithText("Pengaturan").performClick()
        compose.onNodeWithText("Laporan").performScrollTo().performClick()
        compose.waitForText(revenue)
        // Both placed orders are expected to count as paid.
        compose.onNodeWithText("Order lunas: 2/2").assertExists()
        compose.onNodeWithText("Hari ini").performClick()
        // Today is compared with a previous period that had no orders, hence growth from 0.
        compose.waitForText("Naik dari 0")
        compose.onNodeWithText(revenue).assertExists()
        // Yesterday had no orders: zeros, and no division by zero.
        compose.onNodeWithText("Kemarin").performClick()
        compose.waitForText("Periode lalu: 0")
        compose.onNodeWithText("Rp 0").assertExists()
        compose.onNodeWithText("Konversi: 0%").assertExists()
    }
}
