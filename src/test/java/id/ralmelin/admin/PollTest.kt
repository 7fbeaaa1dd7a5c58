package id.ralmelin.admin

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.LoginRequest
import id.ralmelin.admin.data.PosOrderItemReq
import id.ralmelin.admin.data.PosOrderRequest
import id.ralmelin.admin.data.SessionManager
import id.ralmelin.admin.ui.theme.RalmelinColors
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The notification poll drives the Pesanan badge; 401 signs out; 403 shows the gate.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PollTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val session by lazy { SessionManager(compose.activity) }
    private val api by lazy { ApiClient.create(session) }

    private val pollWaitMs = 30_000L

    // The poll waits 25 s between rounds, on the test's clock.
    private fun nextPoll() = compose.mainClock.advanceTimeBy(26_000)

    private fun badgeShown(): Boolean {
        val shot = compose.windowBitmap()
        val red = RalmelinColors.Red600.toArgb()
        return (shot.height * 9 / 10 until shot.height).any { y -> (0 until shot.width).any { x -> shot.getPixel(x, y) == red } }
    }

    @Test
    fun badgeFollowsThePollAndA401SignsOut() {
        compose.login()
        compose.waitForText("Warung Senja")
        runBlocking {
            // Two unpaid orders made elsewhere (for example on the storefront).
            val mieAyam = api.posInit().body()!!.products.first { it.name == "Mie Ayam" }
            repeat(2) { api.posOrder(PosOrderRequest(items = listOf(PosOrderItemReq(productId = mieAyam.id, qty = 1)), markPaid = false)) }
        }
        // The bar's item hides its icon (and badge) from semantics, so the badge is looked for on
        // screen: the theme's error red in the bottom bar.
        compose.waitUntil(pollWaitMs) { nextPoll(); badgeShown() }
        // The token dies on the server: the next poll clears the session and shows the login form.
        runBlocking { api.logout() }
        compose.waitUntil(pollWaitMs) { nextPoll(); compose.onAllNodesWithText("Ingat email saya").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun a403ReReadsTheStoreSoTheGateShows() {
        compose.waitForText("Masuk")
        runBlocking {
            // A session whose stored store still reads as active, for a store that has expired.
            val body = api.login(LoginRequest(EXPIRED_EMAIL, EXPIRED_PASSWORD)).body()!!
            session.saveLogin(body.token!!, EXPIRED_EMAIL, true, body.store!!.copy(isActive = true, expired = false))
        }
        compose.waitUntil(pollWaitMs) { nextPoll(); compose.onAllNodesWithText("Langganan", substring = true).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("Kasir").fetchSemanticsNodes().isEmpty() }
    }
}
