/*
 * Tests how the safe works with the chat. The first test imports a photo into a fresh safe, shares
 * it view-only, and reads back what the SafeTarget callback received. The second runs two devices
 * on a relay and sends a text file from member to owner. It then hands that file to the safe as
 * SafeIncoming and opens the same attachment in SafeViewOnlyDialog. Each safe session enters its
 * door code twice, once to set it and once to confirm it.
 */
package com.solsalix.safe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import com.solsalix.ui.Devices
import com.solsalix.ui.Relay
import com.solsalix.ui.act
import com.solsalix.ui.createGroup
import com.solsalix.ui.join
import com.solsalix.ui.screens.Pometka
import com.solsalix.ui.tick
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeOutgoingAttachment

/** The safe and the chat: attach from the safe to a message (after the metadata review), save a received item into the safe; the viewer's view-only dialog. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SafeChatTest {
    /** A JPEG whose Exif block holds a GPS position. */
    private val photo: ByteArray = run {
        val tiff = byteArrayOf(0x49, 0x49, 42, 0, 8, 0, 0, 0, 1, 0, 0x25, 0x88.toByte(), 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val app1 = "Exif".toByteArray() + byteArrayOf(0, 0) + tiff
        // A segment length counts its own two bytes: app1 is 32 bytes (4 + 2 + 26), so 34 goes
        // into the low byte after a zero high byte.
        byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xe1.toByte(), 0, (app1.size + 2).toByte()) + app1 +
            byteArrayOf(0xff.toByte(), 0xda.toByte(), 0, 2, 5, 6, 0xff.toByte(), 0xd9.toByte())
    }

    @Test
    fun attachesAPhotoWithItsMetadataStripped() {
        // Filled by the target's callback, which receives the chosen list and writes its single
        // item into out straight away.
        var chosen: List<SafeChosen> = emptyList()
        var out = ByteArray(0)
        // The chat writes what it is given at once, as Vybrannoe.izSeyfa does.
        runSafe(target = SafeTarget(true) { chosen = it; out = ByteArrayOutputStream().also { s -> it.single().write(s) }.toByteArray() }) { activity ->
            door(3, 3)
            // The second entry confirms the new code, after which the documents tab is reachable.
            door(3, 3)
            tap("safe_tab_documents")
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply { writeBytes(photo) }
            // The documents tab has launched a picker for a result; answering it with a file uri
            // imports the photo.
            val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            settle()
            tap("safe_select_item")
            tap("safe_selection_menu")
            tap("safe_menu_share")
            // The metadata review must mention gps before the item can be added to a message.
            assertTrue(shows("gps"))
            tap("safe_view_only_toggle")
            tap("safe_add_to_message")
            assertTrue(shows("safe_notice"))
        }
        val sent = chosen.single()
        assertEquals(Pometka.CLEAN to true, sent.mark to sent.viewOnly)
        // The output is smaller than the input, and its first bytes are the start-of-image marker
        // followed straight by the scan marker, so no Exif segment is left between them.
        assertTrue(out.size < photo.size && out.copyOfRange(0, 4).contentEquals(byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xda.toByte())))
    }

    @Test
    fun savesAReceivedAttachmentIntoTheSafeAndShowsItViewOnly() = Relay().use { relay ->
        Devices(relay).use { devices ->
            val owner = devices.open()
            val member = devices.open()
            owner.createGroup("Team")
            join(owner, member, "Ann")
            owner.act(BridgeAction.CloseOverlay, BridgeAction.TapParticipant(2u))
            member.act(BridgeAction.TapParticipant(1u))
            val file = File(devices.folder(), "minutes.txt").apply { writeText("agreed") }
            member.act(BridgeAction.SendFiles(1u, listOf(BridgeOutgoingAttachment(file.path, "minutes.txt", false)), false))
            // Drains the member's parcel work until none is left; tick then lets the owner
            // receive, and its parcel work is drained the same way.
            while (member.hasParcelWork()) member.wakeReceiver()
            tick(owner)
            while (owner.hasParcelWork()) owner.wakeReceiver()
            val key = owner.appState().dialogComposeKey!!
            // Exactly one attachment must have arrived across the open dialog's messages.
            val received = owner.dialogWindowForOpenDialog(20u).messages.flatMap { it.attachments }.single()
            var taken = false
            // A fresh reader is opened each time the safe asks for one; the second lambda marks
            // the item taken, which is checked after the safe session ends.
            val incoming = SafeIncoming("minutes.txt", { owner.openAttachmentReader(key, 2u, received.attachmentId) }) { taken = true }
            runSafe(incoming = incoming) {
                door(6, 6)
                door(6, 6)
                assertTrue(shows("minutes.txt"))
                assertTrue(shows("safe_notice"))
            }
            assertTrue(taken)
            // The same item opened view-only: the secure dialog with its watermark.
            val request = SafeViewOnlyRequest("minutes.txt", "text/plain") { owner.openAttachmentReader(key, 2u, received.attachmentId) }
            runSafe(screen = { SafeViewOnlyDialog(it, request) {} }) {
                // Settles up to 50 times until the text appears, since the dialog reads the
                // attachment through the reader before showing it.
                repeat(50) { if (!shows("agreed")) settle() }
                assertTrue(shows("agreed") && shows("safe_watermark"))
            }
        }
    }
}
