/*
 * Checks the appearance page end to end. It uploads a generated QR image as the logo, adds a bank
 * account, and adds a static QRIS whose merchant name is read from that same image. It then
 * changes the colour and button shape and saves. Finally it reopens the page and reads the stored
 * checkout through the API to confirm everything came back. NATIVE graphics mode gives the QR
 * image and the screenshot real pixels. Image picks are answered by hand through the activity
 * result registry, because Robolectric only records the launched intent.
 */
package id.ralmelin.admin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.SessionManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Builds one tag-length-value field with the length zero-padded to two digits. For example,
     * tlv("58", "ID") gives "5802ID".
     */
    private fun tlv(id: String, value: String) = id + "%02d".format(value.length) + value

    /** A PNG of a QR code holding [text], as a file Uri. */
    private fun qrImage(text: String): Uri {
        // The 300 by 300 bit matrix is copied pixel by pixel, with a set module in one colour and
        // an unset module in the other.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height) bmp.setPixel(x, y, if (m[x, y]) -0x1000000 else -1)
        // Every call writes to the same cache file, so a later image replaces the earlier one.
        val f = File(compose.activity.cacheDir, "qr.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    /** Clicks [label], then answers the GetContent launch it makes with [uri]. */
    private fun pick(label: String, uri: Uri) {
        // The first match is used because the label can appear on more than one node.
        compose.onAllNodesWithText(label)[0].performScrollTo().performClick()
        compose.runOnIdle {
            // runOnIdle waits until the click has launched GetContent. The launch's request code
            // then routes a successful result carrying the image to the waiting launcher.
            val started = shadowOf(compose.activity).nextStartedActivityForResult
            compose.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openAppearance() {
        compose.onNode(hasText("Pengaturan") and hasClickAction()).performClick()
        click("Logo, checkout & pembayaran")
        compose.waitForText("Logo Toko")
    }

    @Test
    fun logoLookAndPaymentsAreSavedAndShownAgain() {
        compose.login()
        compose.waitForText("Pengaturan")
        openAppearance()
        // NMID digits hold "59" inside tag 26: only the top-level tag 59 is the merchant.
        val payload = tlv("00", "01") + tlv("01", "11") + tlv("26", tlv("00", "ID.CO.QRIS.WWW") + tlv("02", "ID1021104959241")) +
            tlv("53", "360") + tlv("58", "ID") + tlv("59", "WARUNG SENJA") + tlv("60", "BANDUNG") + tlv("63", "1A2B")
        val qr = qrImage(payload)

        pick("Upload", qr)
        compose.waitForText("Terpasang")

        click("+ Rekening")
        compose.typeInto("Label (mis. BCA / GOPAY)", "BCA Sari")
        compose.typeInto("Bank / e-wallet", "BCA")
        // The add button must stay disabled until the number field is filled.
        compose.onNodeWithText("+ Tambah Pembayaran").performScrollTo().assertIsNotEnabled()
        compose.typeInto("Nomor rekening / HP", "1234567890")
        click("+ Tambah Pembayaran")
        compose.waitForText("BCA · 1234567890")

        click("+ QRIS")
        pick("Klik untuk Upload / Jepret QRIS Toko", qr)
        // The merchant name shown comes from the top-level tag 59 of the scanned payload.
        compose.waitForText("WARUNG SENJA")
        compose.typeInto("Label QRIS (mis. GOPAY / SHOPEEPAY / QRIS Dinamis)", "QRIS Senja")
        click("Simpan QRIS Statis")
        // The form closes before the save's notice shows: wait for both.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Simpan QRIS Statis").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithContentDescription("Tutup").fetchSemanticsNodes().isNotEmpty()
        }
        // The look is sent by the save button alone: the notice of the last save is closed first.
        compose.onNodeWithContentDescription("Tutup").performClick()
        // The colour field is the text field whose text contains "#".
        compose.onNode(hasSetTextAction() and hasText("#", substring = true)).performTextReplacement("#16a34a")
        click("Kapsul")
        click("Simpan Tampilan")
        compose.waitForText("Pengaturan checkout disimpan.")
        compose.screenshot("appearance")

        compose.onNodeWithContentDescription("Kembali").performClick()
        openAppearance()
        compose.waitForText("Terpasang")
        compose.waitForText("#16a34a")
        compose.waitForText("BCA Sari")
        compose.waitForText("QRIS Senja")
        // The saved values are read directly from the server, not only from the screen. Picking
        // "Kapsul" must be stored as "pill", and the QRIS payload must be stored exactly as
        // encoded.
        val saved = runBlocking { ApiClient.create(SessionManager(compose.activity)).appearance() }.body()!!.checkout
        assertEquals("pill", saved.style.buttonShape)
        assertEquals(payload, saved.payments.single { it.label == "QRIS Senja" }.qrPayload)
    }
}
