package com.solsalix

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solsalix.call.CallSystem
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidkeystore.AndroidKeyStoreProvider
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The app's start, as a phone does it: SolsalixActivity under the manifest's Application, the
 * screen drawn offscreen (411x891 dp at density 2) to `target/start/NN-<step>.png` after each step.
 *
 * System properties: `solsalix.steps` (steps separated by `;`: `tap:<text>` (also an item of a shown
 * text toolbar, printed after the step that shows it), `type:<field>=<value>`,
 * `back`, `hold:<text>` (long press), `pick:<path>`, `wait:<ms>`, `allow`: the permission asked,
 * within 30 s, is given; `home`: the app goes to the background until the next step but `wait:`; a
 * text is a shown text, a content description or a test tag, a field also its placeholder),
 * `solsalix.data` (the data folder; a later run resumes it, another folder is another device) and
 * `solsalix.relay` (the relay's URL). Without steps it checks the main screen's texts.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
// Real pixels for pictures the app draws itself (the fitted logo, its previews, the task icon).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
class Start {
    /** An activity of the app that the Compose screen started (the clean-up one): steps and shots go to it until it ends. */
    private var viewActivity: Activity? = null
    private lateinit var controller: ActivityController<SolsalixActivity>
    private var away = false
    private var services = 0
    private val alarmsSet = mutableSetOf<Any>()
    private var shown = mapOf<String, String>()

    @Test
    fun start() {
        val steps = System.getProperty("solsalix.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val out = File(System.getProperty("solsalix.start.dir") ?: "target/start").apply {
            deleteRecursively()
            mkdirs()
        }
        // A data folder keeps the whole device: the app's own storage (the core in its files/core)
        // in its "android" folder and the key store's keys in "keystore", read back before the app starts.
        val data = System.getProperty(SolsalixApplication.DATA_PROPERTY)?.let { File(it).absoluteFile }
        if (data != null) {
            val appDir = RuntimeEnvironment.getTempDirectory().basePath.resolve("com.solsalix-dataDir")
            Files.deleteIfExists(appDir)
            Files.createSymbolicLink(appDir, File(data, "android").apply { mkdirs() }.toPath())
            AndroidKeyStoreProvider.load(File(data, "keystore"))
        }
        // The phone's key store, storage figures and the safe's decoder helper (com.solsalix.safe.SafeDevice).
        com.solsalix.safe.SafeDevice.install()
        try { runApp { controller ->
            this@Start.controller = controller
            val activity = controller.get()
            // Android's part of a call (Telecom) and the app's services, done between steps.
            val calls = CallSystem(activity.application)
            // The manifest's receivers get the broadcasts sent to them (the wake alarm's), as on a phone.
            activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_RECEIVERS).receivers?.forEach {
                activity.application.registerReceiver(Class.forName(it.name).getDeclaredConstructor().newInstance() as BroadcastReceiver, IntentFilter(), Context.RECEIVER_NOT_EXPORTED)
            }
            shot(out, "00-start")
            steps.forEachIndexed { i, step ->
                println("step ${i + 1}: $step")
                val name = "%02d-%s".format(i + 1, step.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40))
                // A step that cannot be done leaves the screen it met, then fails the run.
                runCatching { viewActivity?.let { performOnViews(it, step) } ?: perform(activity, step, calls) }.onFailure { shot(out, "$name-failed"); throw it }
                calls.step()
                settle()
                report(activity, calls)
                if (viewActivity?.isFinishing == true) viewActivity = null
                shot(out, name)
            }
            if (steps.isEmpty()) {
                // The main screen, in real texts from the core's tables (no keys).
                val bridge = (activity.application as SolsalixApplication).bridge
                for (key in listOf("main_screen.create_group", "main_screen.join_group", "main_screen.channel_plus_one", "main_screen.consent_checkbox")) {
                    val text = bridge.i18nT(key)
                    assertNotEquals(key, text)
                    onNode(hasText(text)).assertExists()
                }
                if (!bridge.appState().consentGiven) onNode(hasTestTag("consent_checkbox")).assertIsEnabled()
            }
        } } finally { data?.let { AndroidKeyStoreProvider.save(File(it, "keystore")) } }
    }

    private fun SkikoComposeUiTest.perform(activity: SolsalixActivity, step: String, calls: CallSystem) {
        val arg = step.substringAfter(':', "")
        // Any step but wait: brings the app back from the background first, as its icon does.
        if (away && step.substringBefore(':') != "wait") controller.restart().resume().also { away = false }
        when (step.substringBefore(':')) {
            // An item of a shown text toolbar lies over the screen.
            "tap" -> if (!tapToolbar(activity, arg)) tap(arg)
            "type" -> {
                val field = arg.substringBefore('=')
                // A field is named by its tag, its text or its placeholder (merged into the field).
                onAllNodes(hasSetTextAction() and (hasTestTag(field) or hasText(field, substring = true)))
                    .onFirst().performTextReplacement(arg.substringAfter('=', ""))
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "hold" -> hold(arg)
            "pick" -> {
                val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no file picker is open" }
                // The system's picker hands a content URI that knows the file's name: a copy served by the app's FileProvider.
                val copy = File(activity.cacheDir, "open/picked/${File(arg).name}").also { File(arg).copyTo(it, overwrite = true) }
                val uri = androidx.core.content.FileProvider.getUriForFile(activity, "com.solsalix.fileprovider", copy)
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            "wait" -> {
                val until = System.currentTimeMillis() + arg.toLong()
                while (System.currentTimeMillis() < until) {
                    calls.step()
                    device(activity, calls, due = true)
                    // The screen's own timers (polls, countdowns) run on the composition's clock.
                    mainClock.advanceTimeBy(250)
                    settle()
                }
            }
            // The system's permission dialog (waited for up to 30 s): the user allows what it asks.
            "allow" -> {
                val until = System.currentTimeMillis() + 30_000
                var next = shadowOf(activity).nextStartedActivityForResult
                while (next == null && System.currentTimeMillis() < until) {
                    calls.step()
                    settle()
                    next = shadowOf(activity).nextStartedActivityForResult
                }
                val ask = checkNotNull(next) { "no permission is asked" }
                val permissions = ask.intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS).orEmpty()
                shadowOf(activity.application).grantPermissions(*permissions)
                val granted = Intent().putExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, IntArray(permissions.size))
                shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, granted)
            }
            // The home button: the activity is paused and stopped, the app runs on in the background.
            "home" -> controller.pause().stop().also { away = true }
            else -> error("unknown step '$step' (tap:, type:, back, hold:, pick:, wait:, allow, home)")
        }
    }

    /** What the step started outside the screen: links opened, and what the [device] did. */
    private fun report(activity: Activity, calls: CallSystem) {
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { intent ->
            println("  opened: ${intent.action ?: intent.component?.className} ${intent.dataString ?: ""}")
            val name = intent.component?.className ?: return@forEach
            if (name.startsWith("com.solsalix.") && name != SolsalixActivity::class.java.name) {
                @Suppress("UNCHECKED_CAST")
                viewActivity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            }
        }
        activity.textToolbar()?.let { m -> println("  text toolbar: ${(0 until m.size()).joinToString { "${m.getItem(it).title}" }}") }
        device(activity, calls, due = false)
    }

    /**
     * What the phone did beside the screen since the last look, printed: the services started, the
     * alarms set, and the notifications posted (or changed) or cancelled, with their channel, title
     * and text. With [due] the alarms whose time came fire, as the alarm service fires them; the
     * elapsed clock is the machine's boot clock, which the core reads too.
     */
    private fun device(context: Context, calls: CallSystem, due: Boolean) {
        calls.started.drop(services).forEach { println("  service started: ${it.component?.className}") }
        services = calls.started.size
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val boot = (File("/proc/uptime").readText().substringBefore(' ').toDouble() * 1000).toLong()
        for (alarm in alarms.scheduledAlarms) {
            val rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
            val now = if (rtc) System.currentTimeMillis() else boot
            val what = alarm.operation?.let { shadowOf(it).savedIntent.run { action ?: component?.className } }
            if (alarmsSet.add(alarm)) println("  alarm set: $what in ${(alarm.triggerAtMs - now) / 1000} s")
            if (due && alarm.triggerAtMs <= now) alarms.fireAlarm(alarm).also { println("  alarm fired: $what") }
        }
        val now = shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications.associate { it.key to it.notification.run {
            listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)).joinToString(" / ", "[$channelId] ") } }
        now.filter { shown[it.key] != it.value }.values.forEach { println("  notification posted: $it") }
        shown.filterKeys { it !in now }.values.forEach { println("  notification cancelled: $it") }
        shown = now
    }

    /** A step on a View-based activity: `tap:<text>` clicks the view showing that text, `back` leaves it. */
    private fun performOnViews(activity: Activity, step: String) {
        fun View.find(text: String): View? = when {
            this is TextView && this.text.toString().contains(text) -> this
            this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
            else -> null
        }
        when (step.substringBefore(':')) {
            "tap" -> checkNotNull(activity.window.decorView.find(step.substringAfter(':'))) { "no view shows '$step'" }.performClick()
            "back" -> activity.onBackPressed()
            else -> error("only tap: and back on ${activity.javaClass.simpleName}")
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun SkikoComposeUiTest.shot(out: File, name: String) {
        val file = File(out, "$name.png")
        val views = viewActivity?.window?.decorView
        if (views != null) {
            val bitmap = Bitmap.createBitmap(views.width.coerceAtLeast(1), views.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            views.draw(android.graphics.Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else ImageIO.write(captureToImage().toAwtImage(), "png", file)
        println("  screen: ${file.path}")
    }
}
