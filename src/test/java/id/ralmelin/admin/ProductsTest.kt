/*
 * Exercises product management: adding products with a photo, and with a new category and option
 * group, then editing, hiding, selling out, restocking and deleting. It also checks the editor's
 * price checks and the cached list when the server is down. Helpers find controls by text, by
 * content description or by position among fields with the same label. saveAndWait treats a save
 * as done once its button has left the screen.
 */
package id.ralmelin.admin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1800dp")
class ProductsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openProducts() {
        compose.login()
        compose.waitForText("Produk")
        compose.onNodeWithText("Produk").performClick()
        compose.waitForText("Nasi Goreng")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    private fun waitForDescription(description: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * index counts the editable fields matching label in semantics order, so index 1 is the second
     * option row's field.
     */
    private fun typeAt(label: String, index: Int, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].performTextInput(text)
    private fun saveAndWait(button: String) {
        click(button)
        // The button's text disappearing is taken as the editor having closed after the save.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(button).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun createEditToggleSellOutRestockAndDelete() {
        openProducts()
        // A product with a photo picked from the gallery.
        val png = File(compose.activity.cacheDir, "foto.png")
        // Writes an 8×8 PNG into the cache dir to serve as the picked image.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Tambah Produk")
        compose.typeInto("Nama produk", "Pisang Bakar")
        compose.typeInto("Harga", "15000")
        click("Pilih Foto")
        compose.runOnIdle {
            // Robolectric records the activity started for a result; handing it RESULT_OK with the
            // PNG's file Uri plays the part of the gallery returning a choice.
            val shadow = Shadows.shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        compose.waitForText("Ganti Foto")
        saveAndWait("Simpan Produk")
        waitForDescription("Foto Pisang Bakar")

        // A product in a new category with an option group of two choices.
        click("Tambah Produk")
        compose.typeInto("Nama produk", "Es Jeruk")
        compose.typeInto("Harga", "8000")
        click("+ Baru")
        compose.typeInto("Nama kategori baru", "Minuman Dingin")
        click("+ Grup Opsi")
        compose.typeInto("Nama grup", "Ukuran")
        click("+ Pilihan"); click("+ Pilihan")
        typeAt("Nama pilihan", 0, "Kecil")
        typeAt("Nama pilihan", 1, "Besar")
        // Only the second choice, Besar, gets a surcharge of 3.000; Kecil's price field stays
        // empty.
        typeAt("Harga +", 1, "3000")
        saveAndWait("Simpan Produk")
        // The new category appears with one product in it.
        compose.waitForText("Minuman Dingin (1)")

        // Editing shows the saved options; the new name reaches the list.
        tap("Edit Es Jeruk")
        compose.waitForText("Besar")
        compose.onNode(hasSetTextAction() and hasText("Es Jeruk")).performTextReplacement("Es Jeruk Peras")
        saveAndWait("Simpan Perubahan")
        compose.waitForText("Es Jeruk Peras")

        tap("Tampilkan Nasi Goreng")
        // The show toggle must end in the off state after the tap.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Tampilkan Nasi Goreng") and isOff()).fetchSemanticsNodes().isNotEmpty() }

        tap("Tandai habis Es Teh")
        // Marking Es Teh sold out flips its button to the restock description; saving a stock of
        // 10 below flips it back.
        waitForDescription("Tersedia lagi Es Teh")
        tap("Atur stok Es Teh")
        compose.onNode(hasSetTextAction() and hasText("Stok baru")).performTextReplacement("10")
        click("Simpan Stok")
        compose.waitForText("Minuman · Stok 10")
        waitForDescription("Tandai habis Es Teh")

        tap("Hapus Mie Ayam")
        click("Ya, Hapus")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Mie Ayam").fetchSemanticsNodes().isEmpty() }
        compose.screenshot("products")
    }

    @Test
    fun editorShowsLossAndRefusesBadSaves() {
        openProducts()
        click("Tambah Produk")
        compose.typeInto("Harga modal", "12000")
        compose.typeInto("Nama produk", "Roti")
        compose.typeInto("Harga", "10000")
        // Cost 12.000 against price 10.000: 10.000 − 12.000 = −2.000, and −2.000 / 10.000 = −20%,
        // so the percentage is taken of the selling price.
        compose.waitForText("Rugi: Rp -2.000 (-20%)")
        // Clearing the price, then the name, checks each required-field message in turn; the name
        // field is found by its current text "Roti".
        compose.onNode(hasSetTextAction() and hasText("Harga")).performTextReplacement("")
        click("Simpan Produk")
        compose.waitForText("Harga wajib diisi.")
        compose.onNode(hasSetTextAction() and hasText("Roti")).performTextReplacement("")
        click("Simpan Produk")
        compose.waitForText("Nama produk wajib diisi.")
    }

    @Test
    fun unreachableServerShowsTheCachedList() {
        openProducts()
        backend.backend!!.stop()
        // Reloading after the backend stops forces a failing fetch, which falls back to the stored
        // list.
        tap("Muat ulang")
        compose.waitForText("Offline: menampilkan data produk tersimpan.")
        compose.waitForText("Kopi Susu")
    }
}
