/*
 * Sets the TV menu screen to the Daftar layout, 15 seconds per slide and two chosen products. It
 * reopens the page to check that all three were kept. It then checks that a non-numeric delay is
 * refused and that saving with the server stopped reports a connection error.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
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
@Config(qualifiers = "h2000dp")
class TvSettingsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Replaces the text of the per-slide seconds field, found by its full label.
     */
    private fun seconds(text: String) = compose.onNode(hasSetTextAction() and hasText("Detik per slide (3-60)")).performTextReplacement(text)

    @Test
    fun savesAndKeepsOptionsAndReportsFailures() {
        compose.openSettingsPage("Layar Menu")
        compose.waitForText("Link Layar TV")
        compose.onNodeWithText("Daftar").performClick()
        seconds("15")
        compose.onNodeWithText("Nasi Goreng").performClick()
        compose.onNodeWithText("Es Teh").performClick()
        compose.onNodeWithText("Simpan Layar Menu").performClick()
        compose.waitForText("2 produk dipilih")
        compose.waitForText("disimpan", substring = true)

        // Leaving and reopening the page shows the stored settings, not the edited fields.
        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.onNodeWithText("Layar Menu").performClick()
        compose.waitForText("Link Layar TV")
        compose.onNodeWithText("Daftar").assertIsSelected()
        compose.onNode(hasSetTextAction() and hasText("15")).assertExists()
        compose.onNodeWithText("Nasi Goreng").assertIsOn()
        compose.onNodeWithText("Es Teh").assertIsOn()
        compose.screenshot("tv-settings")

        // A word instead of a number must give the numeric-value message.
        seconds("lima")
        compose.onNodeWithText("Simpan Layar Menu").performClick()
        compose.waitForText("Detik per slide harus berupa angka.")
        seconds("20")
        // A valid 20 is entered first, so the only failure left is the stopped server.
        backend.backend!!.stop()
        compose.onNodeWithText("Simpan Layar Menu").performClick()
        compose.waitForText("Koneksi error", substring = true)
    }
}
