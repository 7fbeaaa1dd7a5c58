package id.ralmelin.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: does the host's part, launching MainActivity under Robolectric against the
 * backend stand-in (-Dralmelin.baseUrl, else one started in-process), and saves the screen it
 * reaches as target/screenshots/start.png. Not part of the test run (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForText("Masuk")
        println("backend: " + System.getProperty("ralmelin.baseUrl"))
        println("screenshot: " + compose.screenshot("start").absolutePath)
    }
}
