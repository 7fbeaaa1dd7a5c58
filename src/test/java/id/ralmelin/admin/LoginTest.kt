/*
 * Exercises the login screen: signing in and out, refusing bad input, and registering a store with
 * the code the backend recorded. In the second test each failure case feeds the next: empty
 * fields, then a wrong password, then the same form with the backend stopped. The registration
 * test reads codes straight from the backend to check that a resend replaces the first code.
 */
package id.ralmelin.admin

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import id.ralmelin.admin.data.OfflineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A 2 s resend cooldown keeps the wait before "Kirim ulang kode" can be used short.
     */
    @get:Rule(order = 0) val backend = BackendRule(resendCooldownSeconds = 2)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signsInAndRemembersTheEmailAfterLogout() {
        compose.login()
        compose.waitForText("Warung Senja")
        compose.onNodeWithText("Pengaturan").performClick()
        compose.onNodeWithText("Keluar").performScrollTo().performClick()
        compose.waitForText("Ingat email saya")
        // The email field, found by its label, must still hold the seeded address after logout.
        compose.onNode(hasSetTextAction() and hasText("Email")).assertTextContains(SEEDED_EMAIL)
        // Logout also empties the offline cache.
        assertNull(OfflineStore.loadPosInit(compose.activity))
        assertEquals(0, OfflineStore.pendingCountFlow.value)
    }

    @Test
    fun refusesAnEmptyFieldAWrongPasswordAndAnUnreachableServer() {
        compose.waitForText("Masuk")
        compose.onNodeWithText("Masuk").performClick()
        compose.waitForText("Email dan kata sandi wajib diisi.")
        compose.login(password = "salah")
        compose.waitForText("Email atau kata sandi salah.")
        backend.backend!!.stop()
        // The same credentials are sent again, now with the backend stopped, so the message must
        // be about the connection, not the password.
        compose.onNodeWithText("Masuk").performClick()
        compose.waitForText("Gagal terhubung ke server.")
    }

    @Test
    fun registersAStoreWithTheEmailedCodeAndPrefillsTheLogin() {
        compose.waitForText("Belum punya toko? Daftar")
        compose.onNodeWithText("Belum punya toko? Daftar").performClick()
        compose.typeInto("Nama toko", "Kedai Pagi")
        compose.typeInto("Link toko (huruf kecil, angka, -)", "kedai-pagi")
        compose.typeInto("Email", "pagi@kedai.test")
        compose.typeInto("Nomor WhatsApp", "081299998888")
        compose.typeInto("Kata sandi", "pagi123")
        compose.typeInto("Ulangi kata sandi", "pagi123")
        compose.onNodeWithText("Daftar").performScrollTo().performClick()
        compose.waitForText("Kode verifikasi dikirim", substring = true)
        // The last code the backend recorded for this address; !! fails the test if none was
        // recorded.
        val first = backend.backend!!.lastCode("pagi@kedai.test")!!
        // After the cooldown a new code is sent, and the first one no longer verifies.
        compose.waitForText("Kirim ulang kode")
        // The screen counts the cooldown on the test's clock, the stand-in on the wall clock.
        Thread.sleep(2_500)
        compose.onNodeWithText("Kirim ulang kode").performScrollTo().performClick()
        compose.waitForText("Kode baru sudah dikirim.")
        val second = backend.backend!!.lastCode("pagi@kedai.test")!!
        // Two codes can be equal by chance, and then the old one would verify, so the wrong-code
        // check runs only when they differ.
        if (first != second) {
            compose.typeInto("Kode verifikasi (6 angka)", first)
            compose.onNodeWithText("Verifikasi").performScrollTo().performClick()
            compose.waitForText("Kode verifikasi salah.")
            // Clears the field holding the old code so the second code is typed into an empty
            // field.
            compose.onNode(hasSetTextAction() and hasText(first)).performTextClearance()
        }
        compose.typeInto("Kode verifikasi (6 angka)", second)
        compose.onNodeWithText("Verifikasi").performScrollTo().performClick()
        // Verification leads back to the login form, with the new address already filled in.
        compose.waitForText("Ingat email saya")
        compose.onNode(hasSetTextAction() and hasText("Email")).assertTextContains("pagi@kedai.test")
    }
}
