/*
 * Each test starts the whole app through runApp on the phone configuration and acts as a person
 * would, tapping by test tag or text through the shared tap and settle helpers. has asserts that
 * some node contains the text, and hasNot that none does. opened takes the next activity the app
 * started and fails if there was none. Links, the wipe screen and the message service are checked
 * through Robolectric's record of what was started, not by running them. The last test reaches
 * past the screen to the core bridge to make the relay unreachable.
 */
package com.solsalix.shell

import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.solsalix.PHONE
import com.solsalix.SolsalixActivity
import com.solsalix.SolsalixApplication
import com.solsalix.notifications.SolsalixMessageService
import com.solsalix.runApp
import com.solsalix.settle
import com.solsalix.tap
import com.solsalix.ui.theme.SolsalixAppearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uniffi.solsalix_ffi.BridgeAction

/** The shell's jobs, each from the app's start, as a person taps them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ShellTest {
    /**
     * Matches substrings, and onFirst lets text that shows in several places still pass.
     */
    private fun SkikoComposeUiTest.has(text: String) = onAllNodes(hasText(text, substring = true)).onFirst().assertExists()
    private fun SkikoComposeUiTest.hasNot(text: String) = onNode(hasText(text, substring = true)).assertDoesNotExist()
    /**
     * Robolectric removes each started activity from its queue as it hands it out, so every call
     * checks a new launch.
     */
    private fun SolsalixActivity.opened(): Intent = checkNotNull(shadowOf(this).nextStartedActivity) { "nothing was opened" }

    @Test
    fun consentEnablesTheButtonsAndStartsTheMessageService() = runApp { c ->
        onNode(hasTestTag("create_group_button")).assertIsNotEnabled()
        tap("consent_checkbox")
        for (b in listOf("create_group_button", "join_group_button", "channel_plus_one_button")) onNode(hasTestTag(b)).assertIsEnabled()
        // Once checked, the consent box is disabled, so it cannot be unticked. Giving consent also
        // starts the message service, which is checked next.
        onNode(hasTestTag("consent_checkbox")).assertIsOn().assertIsNotEnabled()
        assertEquals(SolsalixMessageService::class.java.name, shadowOf(c.get().application).nextStartedService.component?.className)
        tap("consent_info_button")
        has("What you agree to")
    }

    @Test
    fun menuRowsLeadWhereTheySay() = runApp { c ->
        tap("consent_checkbox")
        tap("main_menu_button")
        onNode(hasTestTag("menu_drawer")).assertExists()
        tap("menu_row_settings")
        has("Allow screenshots")
        tap("settings_back")
        tap("main_menu_button")
        // Read before the tap, so the check holds whichever theme the run starts in.
        val dark = SolsalixAppearance.dark
        tap("menu_theme")
        assertEquals(!dark, SolsalixAppearance.dark)
        tap("menu_row_legal")
        has("Privacy policy")
        tap("legal_transparency")
        assertEquals("https://mapsite.example/en/transparency/", c.get().opened().dataString)
        // Back from the opened link returns to the app with the legal page closed.
        c.get().onBackPressedDispatcher.onBackPressed()
        settle()
        hasNot("Transparency")
        tap("main_menu_button")
        tap("menu_row_language")
        // After Russian is picked, home shows the Russian label for creating a group and not the
        // English one.
        tap("menu_lang_ru")
        tap("menu_row_home")
        has("Создать группу")
        hasNot("Create group")
        tap("main_menu_button")
        tap("menu_row_safe")
        onNode(hasTestTag("safe_overlay")).assertExists()
    }

    @Test
    fun settingsToggleScreenProtectionAndTheDeleteKey() = runApp { c ->
        val flags = { c.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
        assertTrue(flags() != 0)
        tap("main_menu_button")
        tap("menu_row_settings")
        tap("settings_row_disable_screen_protection")
        assertEquals(0, flags())
        tap("settings_row_disable_screen_protection")
        assertTrue(flags() != 0)
        tap("settings_row_storage")
        has("Where data is kept")
        tap("storage_overlay_close")
        // The first toggle shows its warning. With both delete settings on, the menu offers the
        // delete rows, and the delete row starts OchistkaActivity, which is checked by class name
        // only.
        tap("settings_row_enable_delete_key")
        has("erases all the app's data")
        tap("settings_row_enable_delete_safe_key")
        tap("settings_row_about")
        has("About the app")
        tap("✕")
        tap("settings_back")
        tap("main_menu_button")
        onNode(hasTestTag("menu_row_delete_safe_key")).assertExists()
        tap("menu_row_delete_key_info")
        has("cannot be restored")
        tap("menu_key_info_close")
        tap("menu_row_delete_key")
        assertEquals("com.solsalix.OchistkaActivity", c.get().opened().component?.className)
    }

    @Test
    fun reentryLockEngagesAndTheTapsUnlockIt() = runApp { c ->
        tap("main_menu_button")
        tap("menu_row_settings")
        tap("reentry_setup_open_row")
        // One start tap, two fields numbered 5 and 12, and one end tap. This matches the unlock
        // taps later: the header, 5, 12, then the header again.
        tap("reentry_setup_start_1")
        tap("reentry_setup_count_2")
        onNode(hasTestTag("reentry_setup_number_0")).performTextReplacement("5")
        onNode(hasTestTag("reentry_setup_number_1")).performTextReplacement("12")
        tap("reentry_setup_end_1")
        tap("reentry_setup_save")
        onNode(hasTestTag("reentry_setup_enable_checkbox")).assertIsOn()
        // Leaving the app arms the lock; coming back shows the lock screen.
        c.pause().stop()
        settle()
        c.restart().resume()
        settle()
        onNode(hasTestTag("reentry_screen")).assertExists()
        // Names that start with "reentry" are found by tag, and the field numbers by their text.
        // Settling after each tap makes the matcher see the taps one at a time, in order.
        for (tap in listOf("reentry_header", "5", "12", "reentry_header")) {
            onNode(if (tap.startsWith("reentry")) hasTestTag(tap) else hasText(tap)).performClick()
            settle()
        }
        onNode(hasTestTag("main_screen")).assertExists()
        tap("main_menu_button")
        tap("menu_row_settings")
        // Tapping the enable row again turns the lock off.
        tap("reentry_setup_enable_row")
        onNode(hasTestTag("reentry_setup_enable_checkbox")).assertIsOff()
    }

    @Test
    fun overlaysOpenTheirLinksAndTheNoNetworkNoticeCloses() = runApp { c ->
        tap("consent_info_button")
        tap("consent_info_link")
        assertEquals("https://mapsite.example/en/privacy/", c.get().opened().dataString)
        tap("✕")
        hasNot("What you agree to")
        tap("main_menu_button")
        tap("menu_row_settings")
        tap("settings_row_about")
        tap("about_official_website")
        assertEquals(Intent.ACTION_VIEW, c.get().opened().action)
        c.get().onBackPressedDispatcher.onBackPressed()
        settle()
        hasNot("Official website")
        // A relay that does not answer: the invite of a new group cannot be made, and the core
        // raises the notice by itself (the host's change loop draws it).
        val bridge = (c.get().application as SolsalixApplication).bridge
        // Points the core at a local address that the test expects to go unanswered. The
        // dispatched actions then run the create-group path in the core, and generating the invite
        // is what fails.
        bridge.setRelayServerUrl("http://127.0.0.1:9")
        for (a in listOf(BridgeAction.ToggleConsent, BridgeAction.TapCreateGroup, BridgeAction.SetGroupName("Team"), BridgeAction.SubmitCreateGroup, BridgeAction.GenerateGroupInvite)) bridge.dispatch(a)
        settle()
        // The notice appears without any tap and goes once its close button is tapped.
        has("No network")
        tap("no_network_close")
        hasNot("No network")
    }
}
