package com.solsalix.kommerciya

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.solsalix.PHONE
import com.solsalix.SolsalixApplication
import com.solsalix.runApp
import com.solsalix.settle
import com.solsalix.tap
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.overlays.PurchasesOverlay
import com.solsalix.ui.theme.SolsalixTheme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Purchases: the purchases door (set, enter, lock-out), the shop link, a purchase code, the history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PurchasesTest {
    /**
     * Built when the test object is made, so each test gets its own activity and application; the
     * second test sets its compose content directly on it.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val app = activity.application as SolsalixApplication

    @Before
    fun setUp() {
        // Installs the key-store provider and sets the relay property before any test touches the
        // application.
        RelayStandIn.use()
        Yakor.poluchit(app.filesDir)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun setPinThenCodeAndHistoryAreRefused() = runApp {
        // Polls for up to ten seconds, settling the UI each round, until a node with exactly this
        // text appears, so later checks do not run before the screen has updated.
        fun shows(text: String) = waitUntil(timeoutMillis = 10_000) { settle(); onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // "My purchases" is in the menu once Settings shows it.
        for (step in listOf("consent_checkbox", "main_menu_button", "menu_row_settings", "settings_row_show_purchases")) tap(step)
        // The system back press leaves Settings, so the menu opens again from the main screen.
        it.get().onBackPressedDispatcher.onBackPressed()
        shows("☰")  // the main screen is back
        tap("main_menu_button")
        tap("menu_row_purchases")
        shows("Set PIN")
        // Entering the same PIN in both fields is what sets it and opens the door.
        onNodeWithTag("purchases_pin").performTextInput("13579")
        onNodeWithTag("purchases_confirmation").performTextInput("13579")
        tap("purchases_enter")
        // Open: the history loads at once; only the device's copy is there.
        shows("No purchases yet.")
        onNodeWithText("Showing the copy saved on this device; it may be out of date.").assertExists()
        // A substring match, so the node may carry more than the link itself.
        onNodeWithText("https://shop.example/en/servis/", substring = true).assertExists()
        tap("purchases_copy_site")
        shows("Copied")
        tap("purchases_get_code")
        // The code request is refused on screen, yet status() still reports purchases as
        // configured.
        shows("Purchases are not available right now. Try again later.")
        assertTrue(app.purchases.status().configured)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun wrongPinsLockTheDoorOut() {
        // The same PIN twice sets it; close() then shuts the door, so the later attempts have to
        // enter it.
        app.proveritPin("11111", "11111")
        app.purchases.close()
        // Each of three wrong PINs reports not open; the next attempt, even with the right PIN,
        // comes back closed with a positive wait, which is the lock-out.
        repeat(3) { assertFalse(app.proveritPin("22222", null).second) }
        val (status, open) = app.proveritPin("11111", null)
        assertTrue(!open && !status.open && status.waitMs > 0u)
        // Content goes onto the activity first; the compose test below hosts it through
        // activity.Content().
        activity.setContent {
            CompositionLocalProvider(LocalSolsalixBridge provides app.bridge) { SolsalixTheme { PurchasesOverlay(onClose = {}) } }
        }
        runComposeUiTest {
            setContent { activity.Content() }
            // The wait node appears once the overlay has read the lock-out, and the PIN field
            // stays disabled while it shows.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("purchases_wait").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("purchases_pin").assertIsNotEnabled()
        }
    }
}
