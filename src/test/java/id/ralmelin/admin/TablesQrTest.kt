/*
 * Works the Meja & QR page. It changes the table count and opens one table's QR and link. It adds
 * a dine-in and a take-away location and deletes one of them. Last, it checks that counts outside
 * 1 to 99 are refused and leave the saved count alone.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1400dp")
class TablesQrTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun typeCount(n: String) = compose.onNode(hasSetTextAction() and hasText("Ketik jumlah meja")).performTextReplacement(n)

    @Test
    fun tableCountQrAndLocations() {
        compose.openSettingsPage("Meja & QR")
        compose.waitForText("Meja 12")
        // Typing 4 and tapping + once makes 5, so Meja 5 exists and Meja 6 does not.
        typeCount("4")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Simpan").performClick()
        compose.waitForText("Jumlah meja disimpan.")
        compose.onNodeWithText("Meja 5").assertExists()
        compose.onNodeWithText("Meja 6").assertDoesNotExist()
        compose.onNodeWithText("Meja 3").performClick()
        compose.onNodeWithContentDescription("QR Meja 3").assertExists()
        // The link for table 3 carries meja=3 after the store path.
        compose.onNodeWithText("/s/warung-senja?meja=3", substring = true).assertExists()

        compose.typeInto("Nama lokasi", "Teras")
        compose.onNodeWithText("Tambah Lokasi").performClick()
        compose.waitForText("Lokasi Teras ditambahkan.")
        compose.typeInto("Nama lokasi", "Ambil")
        compose.onNodeWithText("Bawa pulang").performClick()
        compose.onNodeWithText("Tambah Lokasi").performClick()
        compose.waitForText("Ambil · Bawa pulang")
        compose.onNodeWithText("Ambil").performClick()
        // Ambil was the second location added, so its link carries loc-2.
        compose.onNodeWithText("?lokasi=loc-2", substring = true).assertExists()
        compose.onNodeWithContentDescription("Hapus Teras").performClick()
        compose.waitForText("Lokasi dihapus.")
        compose.onNodeWithText("Teras").assertDoesNotExist()
        compose.screenshot("tables-qr")

        // 0 and 150 fall on either side of the 1 to 99 range. Each must give the range message,
        // and the count must stay at 5.
        for (bad in listOf("0", "150")) {
            // The Tutup control is expected to be on screen at the start of each pass.
            compose.onNodeWithContentDescription("Tutup").performClick()
            typeCount(bad)
            compose.onNodeWithText("Simpan").performClick()
            compose.waitForText("Jumlah meja harus antara 1 sampai 99.")
        }
        compose.onNodeWithText("Meja 5").assertExists()
        compose.onNodeWithText("Meja 6").assertDoesNotExist()
    }
}
