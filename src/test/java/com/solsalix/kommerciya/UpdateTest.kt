package com.solsalix.kommerciya

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.solsalix.ReadyUpdate
import com.solsalix.SolsalixApplication
import com.solsalix.UpdateSlot
import com.solsalix.ui.UpdateOverlayContent
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.theme.SolsalixTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updates: the update server has none; the card's notes, "all changes" link, install and dismiss. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val app = activity.application as SolsalixApplication

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun noUpdateThenCardActions() {
        File(app.filesDir, "update_check.json").delete()  // a fresh slot: no check on record
        // The clock the slot reads. After it moves forward by 31, checkIfDue runs a check and
        // returns true, and lastCheck records that time.
        var now = 1_000L
        val slot = UpdateSlot(app, clock = { now }, jitter = { 0 }, updateBase = { RelayStandIn.url + "/update/" })
        now += 31
        assertTrue(slot.checkIfDue("en"))
        assertEquals(now, slot.lastCheck())  // the server answered: its current version, no update
        assertNull(slot.readyUpdates.value)
        // apply() returns false because the check left nothing ready to install.
        assertFalse(slot.apply())

        val applying = mutableStateOf(false)
        val hidden = mutableStateOf(false)
        activity.setContent {
            // The version and notes exist only on the card; the slot itself has no ready update,
            // which the apply click later relies on. The notes hold two paragraphs separated by a
            // blank line.
            val card = UpdateOverlayContent(ReadyUpdate("9.9.9", "Faster\n\nFixes", "x"), rememberCoroutineScope(), slot, applying, hidden)
            CompositionLocalProvider(LocalSolsalixBridge provides app.bridge) { SolsalixTheme { card.Content() } }
        }
        runComposeUiTest {
            setContent { activity.Content() }
            onNodeWithTag("update_card_title").assertTextEquals("Version 9.9.9 is ready to install")
            onNodeWithTag("update_card_notes_toggle").performClick()
            onNodeWithTag("update_card_all_changes").performClick()
            // The "all changes" link must start a view intent whose data contains a releases path.
            val page = shadowOf(app).nextStartedActivity
            assertTrue(page.action == Intent.ACTION_VIEW && "/releases/" in page.dataString!!)
            onNodeWithTag("update_card_apply").performClick()
            waitUntil(timeoutMillis = 10_000) { !applying.value }  // the slot has nothing checked to install
            // No further activity is started after apply, so nothing was handed to an installer.
            assertNull(shadowOf(app).nextStartedActivity)
            onNodeWithTag("update_card_dismiss").performClick()
            // Dismiss sets the shared hidden state to true.
            assertTrue(hidden.value)
        }
    }
}
