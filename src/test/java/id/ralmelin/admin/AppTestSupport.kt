package id.ralmelin.admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.OrderDto
import id.ralmelin.admin.data.PosOrderItemReq
import id.ralmelin.admin.data.PosOrderRequest
import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.data.dataStore
import id.ralmelin.backend.Backend
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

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
            // A fixed free port, so a test can stop the stand-in and start it again where the app
            // expects it, with its state.
            val port = ServerSocket(0).use { it.localPort }
            backend = Backend(port, resendCooldownSeconds = resendCooldownSeconds).start()
            System.setProperty("ralmelin.baseUrl", backend!!.baseUrl)
        }
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { ctx.dataStore.edit { it.clear() } }
        // Robolectric's device has an active network without capabilities: give it internet, as a
        // connected phone has, so the app starts online.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    }

    override fun after() {
        backend?.stop()
        if (external == null) System.clearProperty("ralmelin.baseUrl")
    }
}

/** Waits until some node shows [text] (substring when [substring]). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        val shown = onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        throw AssertionError("\"$text\" did not show; the screen shows $shown", e)
    }
}

/** Waits until the latest toast reads [text]. */
fun AndroidComposeTestRule<*, *>.waitForToast(text: String, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { ShadowToast.getTextOfLatestToast() == text }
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

/** Signs in, opens the Pengaturan tab and the menu entry [label]. */
fun AndroidComposeTestRule<*, *>.openSettingsPage(label: String) {
    login()
    waitForText("Pengaturan")
    onNodeWithText("Pengaturan").performClick()
    onNodeWithText(label).performScrollTo().performClick()
}

/**
 * Places cashier orders through the app's own API client with the signed-in session, for tests of
 * the pages that read orders. Each order is (customer name, phone, product name to quantity).
 */
fun AndroidComposeTestRule<*, *>.placeOrders(vararg orders: Triple<String, String, Map<String, Int>>): List<OrderDto> = runBlocking {
    val api = ApiClient.create(SessionManager(activity))
    val products = api.posInit().body()!!.products.associateBy { it.name }
    orders.map { (name, phone, items) ->
        val lines = items.map { (product, qty) -> PosOrderItemReq(productId = products.getValue(product).id, qty = qty) }
        api.posOrder(PosOrderRequest(items = lines, customerName = name, customerPhone = phone)).body()!!.order!!
    }
}

/** Draws the activity's window into a bitmap (real pixels need @GraphicsMode(NATIVE)). */
fun AndroidComposeTestRule<*, *>.windowBitmap(): Bitmap {
    lateinit var bitmap: Bitmap
    runOnIdle {
        val view = activity.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}

/** Saves the window as target/screenshots/<name>.png. */
fun AndroidComposeTestRule<*, *>.screenshot(name: String): File {
    val out = File("target/screenshots/$name.png")
    out.parentFile.mkdirs()
    FileOutputStream(out).use { windowBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
