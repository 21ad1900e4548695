package com.solsalix.kommerciya

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.solsalix.SolsalixApplication
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.overlays.BrandOverlay
import com.solsalix.ui.theme.SolsalixTheme
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J29: pick an image, fit it without its background, the previews, a code the relay refuses. */
@RunWith(RobolectricTestRunner::class)
class BrandTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val app = activity.application as SolsalixApplication

    @Before
    fun setUp() = RelayStandIn.use()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun pickFitPreviewAndCodeRefused() {
        val picture = File(activity.cacheDir, "logo.png")
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (x in 100 until 300) for (y in 50 until 150) setPixel(x, y, Color.RED)
        }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.setContent {
            CompositionLocalProvider(LocalSolsalixBridge provides app.bridge) { SolsalixTheme { BrandOverlay(app.brandStore, onClose = {}) } }
        }
        runComposeUiTest {
            setContent { activity.Content() }
            fun waitFor(tag: String) = waitUntil(timeoutMillis = 20_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("brand_pick_image").performClick()
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            waitFor("brand_preview_main")
            onNodeWithTag("brand_remove_background").performClick()
            waitFor("brand_preview_icon_16")
            onNodeWithTag("brand_code_input").performTextInput("abc-123")
            onNodeWithTag("brand_code_check").performClick()
            waitFor("brand_error")
            onNodeWithTag("brand_error").assertTextEquals("The code is not valid.")
        }
    }
}
