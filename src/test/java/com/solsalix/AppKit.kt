package com.solsalix

import android.os.Looper
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import androidkeystore.AndroidKeyStoreProvider
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uniffi.solsalix_ffi.UniffiLib
import uniffi.solsalix_ffi.uniffiCallbackInterfaceLegacyCapacityAuthorizer
import uniffi.solsalix_ffi.uniffiCallbackInterfaceSafeArchivePort
import uniffi.solsalix_ffi.uniffiCallbackInterfaceSafePlatformPort
import uniffi.solsalix_ffi.uniffiCallbackInterfaceSafeSourcePort
import uniffi.solsalix_ffi.uniffiCallbackInterfaceSafeSpacePort
import uniffi.solsalix_ffi.uniffiCallbackInterfaceWakeAlarmPort

/** A phone's screen: 411x891 dp at density 2 (the Robolectric qualifiers `w411dp-h891dp-xhdpi`). */
const val PHONE = "w411dp-h891dp-xhdpi"

/** The device's key store, as a phone has it from the start. */
fun installKeyStore() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
}

/**
 * The app as a phone starts it: SolsalixActivity under the manifest's Application, its content
 * drawn offscreen by Compose desktop at the phone's size.
 */
/**
 * The core keeps one callback table per port for the process, each Robolectric sandbox its own
 * bindings (BrandTest's native graphics is another sandbox): the app's ports answer only once this
 * sandbox's tables are the registered ones again.
 */
fun registerCorePorts() = UniffiLib.let {
    uniffiCallbackInterfaceSafeArchivePort.register(it); uniffiCallbackInterfaceSafePlatformPort.register(it)
    uniffiCallbackInterfaceSafeSourcePort.register(it); uniffiCallbackInterfaceSafeSpacePort.register(it)
    uniffiCallbackInterfaceWakeAlarmPort.register(it); uniffiCallbackInterfaceLegacyCapacityAuthorizer.register(it)
}

@OptIn(ExperimentalTestApi::class)
fun runApp(block: SkikoComposeUiTest.(ActivityController<SolsalixActivity>) -> Unit) {
    installKeyStore()
    registerCorePorts()
    val controller = Robolectric.buildActivity(SolsalixActivity::class.java).setup()
    runSkikoComposeUiTest(Size(822f, 1782f), Density(2f)) {
        setContent { controller.get().Content() }
        settle()
        block(controller)
    }
}

/** Lets the app's work finish: the main looper, the composition and the core's queues. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.settle() {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    while (quiet < 6) {
        val busy = !looper.isIdle
        looper.idle()
        waitForIdle()
        if (busy) quiet = 0 else {
            quiet++
            Thread.sleep(40)
        }
    }
}

/** The first node showing [text] as its text, content description or test tag; clickable ones first. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.node(text: String): SemanticsNodeInteraction {
    val clickable = SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick)
    val matchers = listOf(hasText(text), hasContentDescription(text), hasTestTag(text), hasText(text, substring = true, ignoreCase = true))
    for (m in matchers.flatMap { listOf(it and clickable, it) }) {
        if (onAllNodes(m).fetchSemanticsNodes().isNotEmpty()) return onAllNodes(m).onFirst()
    }
    error("nothing on the screen shows '$text'")
}

/**
 * Taps what shows [text] and waits for the app to settle: its click action where it has one (as a
 * screen reader's tap does; the brand logo opens so), else a touch at its centre.
 */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.tap(text: String) {
    val n = node(text).apply { runCatching { performScrollTo() } }
    if (SemanticsActions.OnClick in n.fetchSemanticsNode().config) n.performSemanticsAction(SemanticsActions.OnClick) else n.performClick()
    settle()
}
