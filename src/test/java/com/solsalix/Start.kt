package com.solsalix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.solsalix.call.CallSystem
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidkeystore.AndroidKeyStoreProvider
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The app's start, as a phone does it: SolsalixActivity under the manifest's Application, the
 * screen drawn offscreen (411x891 dp at density 2) to `target/start/NN-<step>.png` after each step.
 *
 * System properties: `solsalix.steps` (steps separated by `;`: `tap:<text>`, `type:<field>=<value>`,
 * `back`, `hold:<text>` (long press), `pick:<path>`, `wait:<ms>`, `allow`: the permission asked, within 30 s, is given), `solsalix.data` (the data folder; a later run resumes it) and
 * `solsalix.relay` (the relay's URL). Without steps it checks the main screen's texts.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
@LazyApplication(LazyLoad.ON)
class Start {
    @Test
    fun start() {
        val steps = System.getProperty("solsalix.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val out = File(System.getProperty("solsalix.start.dir") ?: "target/start").apply {
            deleteRecursively()
            mkdirs()
        }
        // A data folder keeps the whole device: the core there, the app's own storage in its
        // "android" folder and the key store's keys in "keystore", read back before the app starts.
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
            val activity = controller.get()
            // Android's part of a call (Telecom, the call service), done between steps.
            val calls = CallSystem(activity.application)
            shot(out, "00-start")
            steps.forEachIndexed { i, step ->
                println("step ${i + 1}: $step")
                val name = "%02d-%s".format(i + 1, step.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40))
                // A step that cannot be done leaves the screen it met, then fails the run.
                runCatching { perform(activity, step, calls) }.onFailure { shot(out, "$name-failed"); throw it }
                calls.step()
                settle()
                report(activity)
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
        when (step.substringBefore(':')) {
            "tap" -> tap(arg)
            "type" -> {
                val field = arg.substringBefore('=')
                onAllNodes(hasSetTextAction() and (hasTestTag(field) or hasText(field, substring = true)), useUnmergedTree = true)
                    .onFirst().performTextReplacement(arg.substringAfter('=', ""))
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "hold" -> onAllNodes(hasTestTag(arg) or hasText(arg), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
            "pick" -> {
                val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no file picker is open" }
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg).absoluteFile)))
            }
            "wait" -> {
                val until = System.currentTimeMillis() + arg.toLong()
                while (System.currentTimeMillis() < until) {
                    calls.step()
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
            else -> error("unknown step '$step' (tap:, type:, back, hold:, pick:, wait:, allow)")
        }
    }

    /** What the step started outside the screen: links opened, services started. */
    private fun report(activity: Activity) {
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  opened: ${it.action ?: it.component?.className} ${it.dataString ?: ""}") }
        generateSequence { shadowOf(activity.application).nextStartedService }.forEach { println("  service started: ${it.component?.className}") }
    }

    private fun SkikoComposeUiTest.shot(out: File, name: String) {
        val file = File(out, "$name.png")
        ImageIO.write(captureToImage().toAwtImage(), "png", file)
        println("  screen: ${file.path}")
    }
}
