/*
 * Logs in as a store whose subscription has expired and exercises the gate screen that stands in
 * place of the app. It covers a transfer invoice whose proof upload is first rejected for size and
 * then accepted. It also covers QRIS opening a payment page in a WebView, Google Play reported as
 * unavailable, and an unknown then a valid voucher. Gallery picks are answered through the
 * activity shadow with files written to the cache directory.
 */
package id.ralmelin.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openGate() {
        compose.login(EXPIRED_EMAIL, EXPIRED_PASSWORD)
        compose.waitForText("Masa aktif toko sudah habis")
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits up to 15 seconds until no node contains the text, matching by substring.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    /** Taps the proof button and answers the gallery pick with a file of [size] bytes. */
    private fun pickProof(size: Int) {
        // The file is size bytes long, four fixed leading bytes followed by zeros, so size must be
        // at least 4. Here 2 * 1024 * 1024 + 1 gives 2097153 bytes, one over the limit.
        val file = File(compose.activity.cacheDir, "bukti-$size.jpg").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(size - 4)) }
        tap("Unggah bukti transfer")
        // runOnIdle reads the started activity only after the tap has been processed. The launched
        // intent must be a content pick, and the result hands back the file's URI as if it had
        // been chosen in a gallery.
        compose.runOnIdle {
            val shadow = shadowOf(compose.activity)
            val launched = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, launched.intent.action)
            shadow.receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun paymentWebView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Searches every root view the window manager holds, depth first, and throws if none of
        // them contains a WebView.
        return Shadow.extract<ShadowWindowManagerImpl>(compose.activity.windowManager).views.firstNotNullOf { find(it) }
    }

    @Test
    fun expiredStoreGetsOnlyTheGateAndPaysByTransferWithProof() {
        openGate()
        // The gate shows no Pesanan node at all.
        assertEquals(0, compose.onAllNodes(hasText("Pesanan")).fetchSemanticsNodes().size)
        tap("Bayar via transfer")
        compose.waitForText("Invoice transfer", substring = true)
        compose.waitForText("Transfer tepat", substring = true)
        // Over 2 MB is refused on the phone: the invoice still has no proof.
        pickProof(2 * 1024 * 1024 + 1)
        compose.waitForText("Ukuran foto maksimal 2 MB. Pilih atau kecilkan foto terlebih dahulu.")
        compose.onNodeWithText("Belum ada bukti transfer.").assertExists()
        pickProof(2048)
        compose.waitForText("Bukti terkirim, menunggu konfirmasi.")
        tap("Batalkan invoice")
        gone("Invoice transfer")
    }

    @Test
    fun qrisOpensThePaymentPageAndGooglePlayAnswersUnpaid() {
        openGate()
        tap("Langganan via Google Play")
        compose.waitForText("Google Play tidak tersedia di perangkat ini.")
        tap("Bayar via QRIS")
        compose.waitForText("Cek status")
        // The page URL is the server base URL plus pay/ and the invoice number. This is the
        // store's first invoice, so its number is SUB-0001.
        compose.runOnIdle { assertEquals(backend.backend!!.baseUrl + "pay/SUB-0001", shadowOf(paymentWebView()).lastLoadedUrl) }
    }

    @Test
    fun voucherUnknownShowsTheServerMessageAndValidOpensTheGate() {
        openGate()
        compose.typeInto("Kode voucher", "SALAH")
        tap("Pakai voucher")
        compose.waitForText("Kode voucher tidak ditemukan.")
        // onNode fails unless exactly one editable node is on screen, and the voucher field is
        // expected to be the only one.
        compose.onNode(hasSetTextAction()).performTextReplacement("GRATIS30")
        tap("Pakai voucher")
        compose.waitForText("Pesanan")
        gone("Masa aktif toko sudah habis")
    }
}
