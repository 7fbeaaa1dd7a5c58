/*
 * Opens the store profile from Pengaturan and checks that a blank name blocks saving. It then
 * saves a new name, a 25-minute normal time and a 07:30 Monday opening copied to every day.
 * Finally it reopens the page to confirm that all three were kept.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertTextContains
import androidx.test.espresso.Espresso
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The store profile saves, updates the session's store (the top bar), and a blank name is refused.
@RunWith(RobolectricTestRunner::class)
class StoreSettingsTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Finds the editable node whose text equals the label in full, since hasText matches whole
     * text unless substring is set.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun open() {
        compose.onNodeWithText("Profil Toko").performScrollTo().performClick()
        compose.waitForText("Identitas Toko")
    }

    @Test
    fun renamesTheStoreAndKeepsEtaAfterReopening() {
        compose.login()
        compose.waitForText("Warung Senja")
        compose.onNodeWithText("Pengaturan").performClick()
        open()
        // Clearing the name leaves the field empty, and saving must then refuse it with the
        // required-name message.
        field("Nama toko").performTextClearance()
        compose.onNodeWithText("Simpan Pengaturan").performScrollTo().performClick()
        compose.waitForText("Nama toko wajib diisi.")
        field("Nama toko").performTextInput("Warung Senja Baru")
        field("Normal (mnt)").performScrollTo().performTextReplacement("25")
        // Monday opens at 07:30; "Samakan ke semua hari" copies it to every day.
        compose.onAllNodes(hasSetTextAction() and hasText("08:00"))[0].performScrollTo().performTextReplacement("07:30")
        compose.onNodeWithText("Samakan ke semua hari").performScrollTo().performClick()
        compose.onNodeWithText("Simpan Pengaturan").performScrollTo().performClick()
        compose.waitForText("Pengaturan toko disimpan.")
        // The saved store reaches the session: the top bar shows the new name.
        compose.waitForText("Warung Senja Baru")
        // Leaving the page and opening it again checks the saved values, not just the edited
        // fields.
        Espresso.pressBack()
        open()
        field("Nama toko").assertTextContains("Warung Senja Baru")
        field("Normal (mnt)").assertTextContains("25")
        // Seven matches, one per day, show that the copied time was saved for all of them.
        compose.onAllNodes(hasSetTextAction() and hasText("07:30")).assertCountEquals(7)
    }
}
