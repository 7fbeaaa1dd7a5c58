package id.ralmelin.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun emptyFieldIsCaughtByTheForm() {
        compose.waitForText("Masuk")
        compose.onNodeWithText("Masuk").performClick()
        compose.waitForText("Email dan kata sandi wajib diisi.")
    }
}
