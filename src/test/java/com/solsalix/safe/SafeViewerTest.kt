/*
 * Drives the safe screen end to end through runSafe. It sets the door code, imports three files by
 * answering the document picker with file uris, opens each one in the viewer, and then exports and
 * shares the text. answer plays the system picker: it takes the next activity started for a result
 * and returns a file uri as that activity's result. open waits up to ten seconds for the viewer,
 * which decodes through the helper that SafeDevice binds, to show text, an image or an error.
 */
package com.solsalix.safe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The viewer through the decoder helper (an image, a PDF, a text), export to a file and the share sheet. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SafeViewerTest {
    /**
     * The cache folder holds the files to import and the export target.
     */
    private val folder get() = RuntimeEnvironment.getApplication().cacheDir

    private fun SkikoComposeUiTest.answer(activity: ComponentActivity, file: File): Intent {
        // Fails with a message if the screen launched no picker for a result.
        val asked = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "nothing was started" }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return asked.intent
    }

    private fun SkikoComposeUiTest.open(name: String) {
        onAllNodes(hasText(name), true).fetchSemanticsNodes()
        tap(name)
        val until = System.currentTimeMillis() + 10_000
        // An error view also ends the wait, so the assertions after open tell which view came.
        while (!shows("safe_viewer_text") && !shows("safe_viewer_image") && !shows("safe_viewer_error") && System.currentTimeMillis() < until) settle()
    }

    @Test
    fun viewsTextAndImageThenExportsAndShares() = runSafe { activity ->
        door(2, 2)
        // The code is entered twice: first to set it, then to confirm it.
        door(2, 2)
        val png = File(folder, "dot.png").apply {
            ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB).apply { setRGB(1, 1, 0xff0000) }, "png", this)
        }
        // A blank one-page PDF, which the test expects the viewer to render as an image, like the
        // PNG.
        val pdf = File(folder, "page.pdf").apply { PDDocument().use { it.addPage(PDPage()); it.save(this) } }
        for (f in listOf(File(folder, "note.txt").apply { writeText("Hello from the safe") }, png, pdf)) {
            tap("safe_tab_documents")
            answer(activity, f)
        }
        open("note.txt")
        assertTrue(shows("Hello from the safe"))
        tap("safe_viewer_back")
        for (name in listOf("dot.png", "page.pdf")) {
            open(name)
            assertTrue(shows("safe_viewer_image"))
            tap("safe_viewer_back")
        }
        // Export the text (the oldest) to a file the user picks, then share it.
        onAllNodes(hasTestTag("safe_select_item"), true)[2].performClickAndSettle(this)
        tap("safe_selection_menu")
        tap("safe_menu_share")
        tap("safe_export")
        val out = File(folder, "exported.txt")
        // Export asks for a CREATE_DOCUMENT picker. Answering it with out makes the safe write the
        // decrypted text there.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(activity, out).action)
        assertEquals("Hello from the safe", out.readText())
        onAllNodes(hasTestTag("safe_select_item"), true)[2].performClickAndSettle(this)
        tap("safe_selection_menu")
        tap("safe_menu_share")
        tap("safe_share")
        // Share starts a chooser whose EXTRA_INTENT carries the send intent. Its stream uri must
        // come from the app's file provider and read back the plain text.
        val sheet = checkNotNull(shadowOf(activity).nextStartedActivityForResult).intent
        val send = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.solsalix.fileprovider", stream.authority)
        assertEquals("Hello from the safe", activity.contentResolver.openInputStream(stream)!!.reader().readText())
    }
}
