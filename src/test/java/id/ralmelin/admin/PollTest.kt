package id.ralmelin.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import id.ralmelin.admin.data.ApiClient
import id.ralmelin.admin.data.LoginRequest
import id.ralmelin.admin.data.PosOrderItemReq
import id.ralmelin.admin.data.PosOrderRequest
import id.ralmelin.admin.data.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Job 20: the notification poll drives the Pesanan badge; 401 signs out; 403 shows the gate.
@RunWith(RobolectricTestRunner::class)
class PollTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val session by lazy { SessionManager(compose.activity) }
    private val api by lazy { ApiClient.create(session) }

    private fun nextPoll() = compose.mainClock.advanceTimeBy(26_000)

    @Test
    fun badgeFollowsThePollAndA401SignsOut() {
        compose.login()
        compose.waitForText("Warung Senja")
        runBlocking {
            // Two unpaid orders made elsewhere (for example on the storefront).
            val mieAyam = api.posInit().body()!!.products.first { it.name == "Mie Ayam" }
            repeat(2) { api.posOrder(PosOrderRequest(items = listOf(PosOrderItemReq(productId = mieAyam.id, qty = 1)), markPaid = false)) }
        }
        compose.waitUntil(30_000) { nextPoll(); compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
        // The token dies on the server: the next poll clears the session and shows the login form.
        runBlocking { api.logout() }
        compose.waitUntil(30_000) { nextPoll(); compose.onAllNodesWithText("Ingat email saya").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun a403ReReadsTheStoreSoTheGateShows() {
        compose.waitForText("Masuk")
        runBlocking {
            // A session whose stored store still reads as active, for a store that has expired.
            val body = api.login(LoginRequest(EXPIRED_EMAIL, EXPIRED_PASSWORD)).body()!!
            session.saveLogin(body.token!!, EXPIRED_EMAIL, true, body.store!!.copy(isActive = true, expired = false))
        }
        compose.waitUntil(30_000) { nextPoll(); compose.onAllNodesWithText("Langganan", substring = true).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("Kasir").fetchSemanticsNodes().isEmpty() }
    }
}
