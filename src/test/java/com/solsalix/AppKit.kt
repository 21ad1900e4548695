package com.solsalix

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import androidkeystore.AndroidKeyStoreProvider
import java.awt.EventQueue
import java.awt.Toolkit
import java.lang.reflect.Proxy
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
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
    onMainThread { runSkikoComposeUiTest(Size(822f, 1782f), Density(2f)) {
        setContent { controller.get().Content() }
        settle()
        block(controller)
    } }
}

/**
 * Compose's UI thread is Android's main thread, as on a phone: AWT's dispatch thread, where
 * Compose desktop runs the scene, is handed to the main looper's thread through AWT's hook for a
 * host toolkit's thread, so that what the screen starts there (a text toolbar's action mode) runs
 * on the main looper.
 */
private fun onMainThread(block: () -> Unit) {
    val main = Handler(Looper.getMainLooper())
    val queue = Toolkit.getDefaultToolkit().systemEventQueue
    fun field(name: String) = EventQueue::class.java.getDeclaredField(name).apply { isAccessible = true }
    val awtThread = field("dispatchThread")
    val fw = Class.forName("sun.awt.FwDispatcher")
    val dispatcher = Proxy.newProxyInstance(fw.classLoader, arrayOf(fw)) { _, method, args ->
        when (method.name) {
            "isDispatchThread" -> main.looper.isCurrentThread
            // What AWT's own thread takes from its queue is dispatched on the main looper. AWT ends
            // that thread when idle; an event left behind then (its wake-up for that end) is
            // dropped, as its dispatch needs that thread.
            "scheduleDispatch" -> { main.post { if (awtThread.get(queue) != null) (args[0] as Runnable).run() }; null }
            else -> throw UnsupportedOperationException(method.name)
        }
    }
    val hook = field("fwDispatcher")
    hook.set(queue, dispatcher)
    try { block() } finally { hook.set(queue, null) }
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

/** Long-presses what shows [text] (its test tag or its text) and waits for the app to settle. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.hold(text: String) {
    onAllNodes(hasTestTag(text) or hasText(text), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
    settle()
}

/** The text toolbar [this] shows: the items of the window's floating action mode, if one is started. */
fun Activity.textToolbar(): Menu? = ReflectionHelpers.getField<ActionMode?>(window.decorView, "mFloatingActionMode")?.menu

/** Taps the item titled [title] of the text toolbar that [activity] shows, through its menu as its button does; false if none shows it. */
@OptIn(ExperimentalTestApi::class)
fun SkikoComposeUiTest.tapToolbar(activity: Activity, title: String): Boolean {
    val menu = activity.textToolbar() ?: return false
    val item = (0 until menu.size()).map(menu::getItem).firstOrNull { it.title.toString() == title } ?: return false
    menu.performIdentifierAction(item.itemId, 0)
    settle()
    return true
}
