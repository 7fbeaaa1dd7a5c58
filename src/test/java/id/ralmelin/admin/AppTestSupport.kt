package id.ralmelin.admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import id.ralmelin.admin.data.dataStore
import id.ralmelin.backend.Backend
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

// Shared by the app tests: the backend stand-in per test, the seeded sign-ins, and a few steps.

const val SEEDED_EMAIL = "kasir@warungsenja.test"
const val SEEDED_PASSWORD = "senja123"
const val EXPIRED_EMAIL = "lama@tokolama.test"
const val EXPIRED_PASSWORD = "lama123"

/**
 * Starts a fresh backend stand-in before the activity launches (use it as the outer rule), points
 * the app at it and clears the session that an earlier test left in the process-wide DataStore.
 * With -Dralmelin.baseUrl given from outside, that server is used instead.
 */
class BackendRule(private val resendCooldownSeconds: Int = 60) : ExternalResource() {
    private val external = System.getProperty("ralmelin.baseUrl")
    var backend: Backend? = null

    override fun before() {
        if (external == null) {
            backend = Backend(0, resendCooldownSeconds = resendCooldownSeconds).start()
            System.setProperty("ralmelin.baseUrl", backend!!.baseUrl)
        }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { ctx.dataStore.edit { it.clear() } }
    }

    override fun after() {
        backend?.stop()
        if (external == null) System.clearProperty("ralmelin.baseUrl")
    }
}

/** Waits until some node shows [text] (substring when [substring]). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Types into the text field labelled [label]. */
fun AndroidComposeTestRule<*, *>.typeInto(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
}

/** Signs in through the login form and waits for the main tabs. */
fun AndroidComposeTestRule<*, *>.login(email: String = SEEDED_EMAIL, password: String = SEEDED_PASSWORD) {
    waitForText("Masuk")
    typeInto("Email", email)
    typeInto("Kata sandi", password)
    onNodeWithText("Masuk").performClick()
}

/** Draws the activity's window into target/screenshots/<name>.png (needs @GraphicsMode(NATIVE)). */
fun AndroidComposeTestRule<*, *>.screenshot(name: String): File {
    lateinit var bitmap: Bitmap
    runOnIdle {
        val view = activity.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    val out = File("target/screenshots/$name.png")
    out.parentFile.mkdirs()
    FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
