/*
 * Drives the customers page against the test backend: two cashier orders record Rina and Doni,
 * then the test filters by name, opens a detail, saves a note, reopens it and searches for
 * nothing. The backend rule has order 0, so it wraps the compose rule and is set up before
 * MainActivity launches. Its lock is held once, to delay a detail answer until after the detail's
 * sheet has been closed.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Customers recorded from cashier orders; search, detail with history, note, empty search.
@RunWith(RobolectricTestRunner::class)
class CustomersTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read anew on each use, so it points at the current first editable node, which on this page
     * is the search box.
     */
    private val search get() = compose.onAllNodes(hasSetTextAction())[0]

    private fun searchFor(text: String) {
        search.performTextClearance()
        search.performTextInput(text)
        search.performImeAction()
    }

    @Test
    fun searchesOpensAndSavesANote() {
        compose.login()
        compose.waitForText("Warung Senja")
        val (rina, _) = compose.placeOrders(
            Triple("Rina", "081211112222", mapOf("Mie Ayam" to 2)),
            Triple("Doni", "081233334444", mapOf("Es Teh" to 1)),
        )
        compose.onNodeWithText("Pengaturan").performClick()
        compose.onNodeWithText("Pelanggan").performScrollTo().performClick()
        compose.waitForText("Doni")
        searchFor("rina")
        compose.waitUntil(15_000) {
            // The lower-case query must still match "Rina"; the wait ends only once Doni is gone
            // and Rina is still listed.
            compose.onAllNodesWithText("Doni").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText("Rina").fetchSemanticsNodes().isNotEmpty()
        }
        // A detail that answers after its sheet was closed does not open it again.
        synchronized(backend.backend!!.lock) {
            // While the lock is held the backend cannot answer the detail request, so back closes
            // a sheet whose data has not arrived.
            compose.onNodeWithText("Rina").performClick()
            compose.waitForText("Riwayat pesanan")
            Espresso.pressBack()
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Riwayat pesanan").fetchSemanticsNodes().isEmpty() }
        }
        // Once the lock is released the late answer lands. This gives a wrongly reopened sheet up
        // to 3 s to appear and ignores the timeout, leaving the check to the next line.
        runCatching { compose.waitForText("Riwayat pesanan", timeoutMs = 3_000) }
        compose.onNodeWithText("Riwayat pesanan").assertDoesNotExist()
        compose.onNodeWithText("Rina").performClick()
        compose.waitForText(rina.displayCode)
        compose.onNodeWithText("WA").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Catatan untuk pelanggan ini")).performTextInput("Suka pedas")
        compose.onNodeWithText("Simpan Catatan").performScrollTo().performClick()
        compose.waitForToast("Catatan disimpan.")
        // Reopened from the menu, the page reads the note back from the server.
        Espresso.pressBack()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Riwayat pesanan").fetchSemanticsNodes().isEmpty() }
        Espresso.pressBack()
        compose.onNodeWithText("Pelanggan").performScrollTo().performClick()
        compose.waitForText("Rina")
        compose.onNodeWithText("Rina").performClick()
        compose.waitForText("Suka pedas")
        Espresso.pressBack()
        // A search with no match shows the empty state.
        searchFor("zzz")
        compose.waitForText("Belum ada data pelanggan")
    }
}
