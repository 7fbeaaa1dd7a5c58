package id.ralmelin.admin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Announcements of the three types, edit, toggle, delete, and the limit of five.
@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    /**
     * Order 0 runs the backend rule before the activity launches, so the app starts pointed at the
     * new server with a cleared session.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A text field is found by its label, because the label is part of the node's text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun create(type: String, title: String, extra: Pair<String, String>? = null) {
        compose.onNodeWithText("+ Tambah").performClick()
        compose.waitForText("Buat Pengumuman")
        compose.onNodeWithText(type).performClick()
        field("Judul").performTextInput(title)
        // The optional pair is a field label and a value, for fields that only some types show.
        extra?.let { (label, value) -> field(label).performScrollTo().performTextInput(value) }
        compose.onNodeWithText("Simpan Pengumuman").performScrollTo().performClick()
        // The sheet closes once the server has saved it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Buat Pengumuman").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun createsEditsTogglesDeletesUpToTheLimit() {
        compose.openSettingsPage("Pengumuman")
        compose.waitForText("Belum ada pengumuman")
        // A title is required.
        compose.onNodeWithText("Tambah Pengumuman").performClick()
        compose.onNodeWithText("Simpan Pengumuman").performScrollTo().performClick()
        // Saving with an empty title must show this message and keep the sheet open. Back then
        // closes the sheet.
        compose.waitForText("Judul pengumuman wajib diisi.")
        Espresso.pressBack()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Buat Pengumuman").fetchSemanticsNodes().isEmpty() }

        create("Info", "Buka sampai malam")
        create("Promo", "Diskon kopi", "Kode promo" to "kopi10")
        // The promo code typed as "kopi10" is expected to be shown as "KOPI10".
        compose.waitForText("Kode: KOPI10")
        create("Libur", "Libur lebaran", "Umumkan sejak (YYYY-MM-DD)" to "2027-03-20")
        // Edit the first one.
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        compose.waitForText("Edit Pengumuman")
        field("Judul").performTextClearance()
        field("Judul").performTextInput("Buka sampai jam 10")
        compose.onNodeWithText("Simpan Pengumuman").performScrollTo().performClick()
        compose.waitForText("Buka sampai jam 10")
        compose.waitForText("Pengumuman diperbarui.")
        // Toggle one off, delete one.
        compose.onAllNodes(isToggleable())[0].performClick()
        // Exactly one switch must be off after the first one is turned off.
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithContentDescription("Hapus")[0].performClick()
        compose.waitForText("Pengumuman dihapus.")
        // Up to five: then the add button hides.
        create("Info", "Menu baru")
        create("Info", "Parkir luas")
        create("Info", "Wifi gratis")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("+ Tambah").fetchSemanticsNodes().isEmpty() }
    }
}
