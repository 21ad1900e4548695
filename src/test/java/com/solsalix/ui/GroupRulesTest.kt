package com.solsalix.ui

import android.net.Uri
import com.solsalix.ui.screens.QrDecoder
import com.solsalix.ui.screens.extractInviteCode
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeError
import uniffi.solsalix_ffi.BridgeScreen
import uniffi.solsalix_ffi.InviteQrMatrix

/** The rules the group jobs rest on: codes, a full group, the QR code of an invite. */
@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    private val relay = Relay()
    private val devices = Devices(relay)

    @After
    fun stop() {
        devices.close()
        relay.close()
    }

    @Test
    fun wrongCodesAreRefused() {
        val owner = devices.open()
        val member = devices.open()
        owner.createGroup("Family")
        member.act(BridgeAction.TapJoinGroup)
        assertEquals(BridgeError.INVITE_NOT_FOUND, member.act(BridgeAction.SubmitJoinByCodeNamed("ZZZZ9999", "Ann")).lastError)
        assertEquals(BridgeError.INVALID_INVITE_CODE, member.act(BridgeAction.SubmitJoinByCodeNamed("12", "Ann")).lastError)
        // The screen's filter keeps only the 34 letters and digits of a code, 0 and O left out.
        assertNull(extractInviteCode("ABCD0O12"))
        assertEquals(BridgeScreen.JOIN_GROUP, member.appState().screen)
    }

    @Test
    fun aFullGroupTakesNoOneMore() {
        val owner = devices.open()
        val a = devices.open()
        val b = devices.open()
        owner.createGroup("Pair", size = 2)
        // Two live codes for the one free slot: the first to join gets it.
        val c1 = owner.act(BridgeAction.GenerateGroupInvite).inviteCode!!
        val c2 = owner.act(BridgeAction.CloseOverlay, BridgeAction.GenerateGroupInvite).inviteCode!!
        a.act(BridgeAction.TapJoinGroup, BridgeAction.SubmitJoinByCodeNamed(c1, "A"))
        b.act(BridgeAction.TapJoinGroup, BridgeAction.SubmitJoinByCodeNamed(c2, "B"))
        tick(owner, a, b)
        assertEquals(BridgeScreen.GROUP_FEED_MEMBER, a.appState().screen)
        val refused = b.appState()
        assertEquals(BridgeError.INVITE_NOT_CONFIRMED, refused.lastError)
        assertFalse(refused.joinInProgress)
        // No slot is left to invite into.
        assertNull(owner.act(BridgeAction.CloseOverlay, BridgeAction.GenerateGroupInvite).inviteCode)
    }

    @Test
    fun theInviteQrCodeReadsBackAsItsCode() {
        val owner = devices.open()
        owner.createGroup("Family")
        val code = owner.act(BridgeAction.GenerateGroupInvite).inviteCode!!
        val png = qrPicture(owner.inviteQrMatrixForCode(code)!!)
        val files = RuntimeEnvironment.getApplication().contentResolver
        assertEquals(code, QrDecoder.fromFile(files, Uri.fromFile(png)))
    }
}

/** The matrix drawn as a picture with a quiet zone, 8 pixels a module, saved as PNG. */
fun qrPicture(m: InviteQrMatrix, scale: Int = 8): File {
    val n = m.size.toInt()
    val img = BufferedImage((n + 8) * scale, (n + 8) * scale, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, img.width, img.height); color = Color.BLACK }
    for (y in 0 until n) for (x in 0 until n) if (m.dark[y * n + x]) g.fillRect((x + 4) * scale, (y + 4) * scale, scale, scale)
    return File.createTempFile("invite-qr", ".png").apply {
        ImageIO.write(img, "png", this)
        deleteOnExit()
    }
}
