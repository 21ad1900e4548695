/*
 * Shared helpers for the safe tests. runSafe installs SafeDevice, builds an activity, and puts the
 * safe screen into it under the app's bridge and theme. It then hosts that activity in a Skiko
 * compose test at 822 by 1782 pixels with density 2. The other helpers drive the screen: tap
 * clicks by tag or text, door enters a code, and shows looks for either. Each action ends in
 * settle, which waits until the looper, the composition and any progress display have gone quiet.
 */
package com.solsalix.safe

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.solsalix.SolsalixApplication
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.theme.SolsalixTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Safe overlay as the app shows it (SafeScreen, or [screen], on the app's runtime), at a phone's size. */
@OptIn(ExperimentalTestApi::class)
fun runSafe(
    target: SafeTarget? = null,
    incoming: SafeIncoming? = null,
    screen: @Composable (SafeRuntime) -> Unit = { SafeScreen(it, target, incoming) {} },
    block: SkikoComposeUiTest.(ComponentActivity) -> Unit,
) {
    // Runs before the activity is built, so the key store, storage figures and decoder service are
    // in place when the app starts.
    SafeDevice.install()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val app = activity.application as SolsalixApplication
    val safe = app.personalSafe()
    activity.setContent {
        CompositionLocalProvider(LocalSolsalixBridge provides app.bridge) { SolsalixTheme { screen(safe) } }
    }
    // 822 × 1782 pixels at density 2 is 411 × 891 dp.
    runSkikoComposeUiTest(Size(822f, 1782f), Density(2f)) {
        setContent { activity.Content() }
        settle()
        block(activity)
    }
}

/** Lets the safe's work finish: the main looper, the composition, and the worker while progress shows. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.settle() {
    val looper = shadowOf(Looper.getMainLooper())
    val working = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
    // A 20-second cap: settle returns when it runs out even if work still shows, and does not
    // fail.
    val until = System.currentTimeMillis() + 20_000
    var quiet = 0
    // Needs five quiet rounds in a row, and any busy round resets the count, so a settle takes at
    // least 150 ms (5 × 30).
    while (quiet < 5 && System.currentTimeMillis() < until) {
        // Counts as busy when the main looper has queued work, a progress indicator is on screen,
        // or the localized safe.working text shows anywhere.
        val busy = !looper.isIdle || onAllNodes(working, true).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodes(hasText(WORKING, substring = true), true).fetchSemanticsNodes().isNotEmpty()
        looper.idle()
        waitForIdle()
        if (busy) { quiet = 0; Thread.sleep(20) } else { quiet++; Thread.sleep(30) }
    }
}

/**
 * A getter, so the text is looked up through the bridge on every use.
 */
private val WORKING get() = (org.robolectric.RuntimeEnvironment.getApplication() as SolsalixApplication).bridge.i18nT("safe.working")

/** Taps the first node with this test tag or text. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.tap(tagOrText: String) {
    // A tag match wins; otherwise text is matched as a substring, so a short text can hit a longer
    // label.
    val byTag = onAllNodes(hasTestTag(tagOrText), true).fetchSemanticsNodes().isNotEmpty()
    (if (byTag) onAllNodes(hasTestTag(tagOrText), true) else onAllNodes(hasText(tagOrText, substring = true), true)).onFirst().performClick()
    settle()
}

/** Enters a door code on the pad and confirms it. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.door(vararg digits: Int, confirm: String = "safe_unlock") {
    // Each digit has its own tag: door(1, 2, 3) taps safe_digit_1, safe_digit_2 and safe_digit_3,
    // then safe_unlock.
    digits.forEach { tap("safe_digit_$it") }
    tap(confirm)
}

/**
 * True if any node has the tag or contains the text. It neither settles nor waits, so callers
 * settle first or check in a loop.
 */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.shows(tagOrText: String) =
    onAllNodes(hasTestTag(tagOrText), true).fetchSemanticsNodes().isNotEmpty() ||
        onAllNodes(hasText(tagOrText, substring = true), true).fetchSemanticsNodes().isNotEmpty()

/**
 * For clicks on nodes found by other matchers, followed by the same settle that tap uses.
 */
@OptIn(ExperimentalTestApi::class)
fun androidx.compose.ui.test.SemanticsNodeInteraction.performClickAndSettle(test: SkikoComposeUiTest) {
    performClick()
    test.settle()
}
