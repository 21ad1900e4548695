/*
 * Runs the brand flow in the app's UI with native graphics. A picked PNG is fitted into a logo
 * candidate, its background is removed, a purchase code is refused, and then a save window is
 * opened directly on the store. Pixels of the candidate logo show each image step. The save is
 * checked through the stored icon, the activity's task icon and the closed overlay.
 */
package com.solsalix.kommerciya

import android.app.Activity
import android.app.ActivityManager.TaskDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.solsalix.PHONE
import com.solsalix.SolsalixApplication
import com.solsalix.runApp
import com.solsalix.settle
import com.solsalix.tap
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The brand: pick an image, fit it and remove its background, the previews, a refused code, the save window, the task icon. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrandTest {
    @Test
    fun pickFitCodeRefusedThenSaveInTheWindow() {
        RelayStandIn.use()
        runApp { controller ->
            val activity = controller.get()
            val store = (activity.application as SolsalixApplication).brandStore
            val picture = File(activity.cacheDir, "logo.png")
            // A 400 × 200 white picture with a red 200 × 100 square in its middle, so only the
            // border is white.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.WHITE)
                for (x in 100 until 300) for (y in 50 until 150) setPixel(x, y, Color.RED)
            }.compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
            // The top middle of the fitted logo: the white border, then (without it) the red square.
            fun top() = store.kandidat.value?.logo?.let { BitmapFactory.decodeByteArray(it, 0, it.size).getPixel(492, 20) }
            fun shows(tag: String) = waitUntil(timeoutMillis = 20_000) { settle(); onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

            tap("consent_checkbox")
            tap("brand_logo_main")
            tap("brand_pick_image")
            // Hands the picker request its result at once, with the temp file's URI as the chosen
            // image.
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture))) }
            waitUntil(timeoutMillis = 20_000) { top() == Color.WHITE }
            // The small icon preview appears once the candidate exists.
            shows("brand_preview_icon_16")
            tap("brand_remove_background")
            waitUntil(timeoutMillis = 20_000) { top() == Color.RED }
            onNodeWithTag("brand_code_input").performTextInput("abc-123")
            tap("brand_code_check")
            shows("brand_error")
            onNodeWithTag("brand_error").assertTextEquals("The code is not valid.")

            // A code the relay accepted would open the save window; the stand-in accepts none.
            store.openWindow(60)
            // Lets the Compose clock run so the overlay shows the window's countdown.
            mainClock.advanceTimeBy(300)
            shows("brand_countdown")
            tap("brand_save")
            waitUntil(timeoutMillis = 10_000) { settle(); store.brand.value.icon != null }
            // Android keeps the activity's task description in a private field, which is read here
            // by reflection.
            waitUntil(timeoutMillis = 10_000) { settle(); ReflectionHelpers.getField<TaskDescription?>(activity, "mTaskDescription")?.icon != null }
            assertTrue(onAllNodes(hasTestTag("brand_overlay")).fetchSemanticsNodes().isEmpty())
        }
    }
}
