/*
 * Walks the Promo settings page through its main flows. It creates a percent code and a
 * fixed-amount code and checks their summary lines. It switches one code off and deletes the
 * other. It then builds a two-product flash sale and deletes it twice: first while the server is
 * stopped, then after the server restarts. Every step waits on on-screen text rather than a fixed
 * delay.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
class PromosTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the value field by a substring of its label, so the same lookup finds it for the
     * percent code and for the Nominal one.
     */
    private fun typeValue(value: String) =
        compose.onNode(hasSetTextAction() and hasText("Nilai diskon", substring = true)).performTextInput(value)

    @Test
    fun promoCodesAndFlashSale() {
        compose.openSettingsPage("Promo")
        compose.waitForText("Buat Kode")
        compose.onNodeWithText("Buat Kode").performClick()
        compose.typeInto("Nama promo", "Hemat")
        // The code is typed in lower case, but later lookups use HEMAT10, so the page is expected
        // to show it upper-cased.
        compose.typeInto("Kode", "hemat10")
        compose.onNodeWithText("Simpan Kode").performClick()
        compose.waitForText("Nilai diskon wajib diisi.")
        typeValue("10")
        compose.typeInto("Maks. diskon (Rp)", "5000")
        compose.onNodeWithText("Simpan Kode").performClick()
        // A value of 10 with a cap of 5000 reads as 10% with Rp 5.000, the dot grouping the
        // thousands.
        compose.waitForText("Diskon 10% maks Rp 5.000")
        compose.onNodeWithText("Buat Kode").performClick()
        compose.typeInto("Nama promo", "Potong")
        compose.typeInto("Kode", "POTONG")
        compose.onNodeWithText("Nominal").performClick()
        typeValue("5000")
        compose.onNodeWithText("Simpan Kode").performClick()
        compose.waitForText("Potongan Rp 5.000")
        compose.onAllNodesWithText("Dipakai 0x").assertCountEquals(2)
        compose.onNodeWithContentDescription("Aktif HEMAT10").performClick()
        // assertIsOff throws while the switch is still on. runCatching turns it into a poll that
        // passes once the toggle takes effect, or fails after 10 seconds.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("Aktif HEMAT10").assertIsOff() }.isSuccess }
        compose.onNodeWithContentDescription("Hapus POTONG").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Potong · POTONG").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Buat Flash Sale").performClick()
        compose.typeInto("Nama flash sale", "Kilat")
        compose.onNodeWithText("+ Nasi Goreng").performClick()
        compose.onNodeWithText("+ Mie Ayam").performClick()
        // The price fields follow the order in which the products were added, so index 0 is Nasi
        // Goreng and index 1 is Mie Ayam.
        compose.onAllNodes(hasSetTextAction() and hasText("Harga promo"))[0].performTextInput("20000")
        compose.onAllNodes(hasSetTextAction() and hasText("Harga promo"))[1].performTextInput("15000")
        compose.onNodeWithText("Simpan Flash Sale").performClick()
        compose.waitForText("Nasi Goreng: Rp 20.000 (normal Rp 25.000)")
        compose.onNodeWithText("Mie Ayam: Rp 15.000 (normal Rp 20.000)").assertExists()
        compose.screenshot("promos")
        // With the server gone the delete shows the connection error and the flash sale stays.
        backend.backend!!.stop()
        compose.onNodeWithContentDescription("Hapus Kilat").performClick()
        compose.waitForText("Koneksi error", substring = true)
        backend.backend!!.start()
        compose.onNodeWithContentDescription("Hapus Kilat").performClick()
        compose.waitForText("Flash sale Kilat dihapus.")
        compose.onNodeWithText("Kilat").assertDoesNotExist()
    }
}
