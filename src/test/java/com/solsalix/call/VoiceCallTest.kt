package com.solsalix.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.ToneGenerator
import android.os.Looper
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.solsalix.SolsalixApplication
import com.solsalix.ui.theme.SolsalixTheme
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeCallOutcome.CANCELLED
import uniffi.solsalix_ffi.BridgeCallOutcome.DECLINED
import uniffi.solsalix_ffi.BridgeCallOutcome.MISSED
import uniffi.solsalix_ffi.BridgeCallOutcome.TALKED
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Two devices in one group, both on the relay stand-in: the app (A, with Android's Telecom,
 * notifications, services and tones under Robolectric) and a second core (B) whose owner runs on a
 * quiet platform. Media connects only through the offer, answer and candidates the cores carried.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    companion object {
        private val root: File = Files.createTempDirectory("sx-call").toFile()
        private lateinit var relay: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun startRelay() {
            relay = ProcessBuilder("python3", "stubs/relay/relay.py", "--port", "0").start()
            url = relay.inputStream.bufferedReader().readLine().substringAfterLast(' ')
            System.setProperty(SolsalixApplication.DATA_PROPERTY, File(root, "a").path)
            System.setProperty("solsalix.relay", url)
        }

        @AfterClass @JvmStatic
        fun stopRelay() {
            relay.destroy()
            System.clearProperty(SolsalixApplication.DATA_PROPERTY)
            System.clearProperty("solsalix.relay")
            root.deleteRecursively()
        }
    }

    /** B's platform: everything granted at once; a presented call rings. */
    private class QuietPlatform : CallPlatformPort {
        lateinit var owner: AndroidCallOwner
        override fun hasMicrophonePermission() = true
        override fun requestMicrophonePermission(result: (Boolean) -> Unit) = result(true)
        override fun requestAudioFocus(callId: ByteArray, onGranted: () -> Unit, onLost: () -> Boolean) = true.also { onGranted() }
        override fun abandonAudioFocus(callId: ByteArray) = Unit
        override fun startCallForeground(withMicrophone: Boolean, callId: ByteArray) = true
        override fun startIncomingCallForeground(callId: ByteArray, peerName: String) = true
        override fun updateCallConnected(callId: ByteArray) = true
        override fun placeOutgoingCall(callId: ByteArray, peerName: String) = true
        override fun presentIncomingCall(callId: ByteArray, peerName: String) =
            true.also { owner.onIncomingPresented(CallIdToken.format(callId), true) }
        override fun releaseCall(callId: ByteArray) = Unit
        override fun stopCallForeground(callId: ByteArray) = Unit
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun callsBetweenTwoDevices() {
        // The codecs round-trip through the core, and refuse what they cannot read.
        val codec = BridgeCallProtocolCodec()
        val offer = codec.decodeOffer(codec.encodeOffer(byteArrayOf(1, 2), "v=0", 3)!!, 3)!!
        assertEquals(listOf<Byte>(1, 2) to "v=0", offer.ticket.toList() to offer.sdp)
        assertEquals(null, codec.decodeOffer(codec.encodeOffer(byteArrayOf(1), "v=0", 3)!!, 4))
        assertEquals("v=1", codec.decodeAnswer(codec.encodeAnswer("v=1")!!))
        val ice = CallIceBody(listOf(CallIceCandidate("0", 0, "candidate:1")), true)
        assertEquals(ice, codec.decodeIce(codec.encodeIce(ice.candidates, true)!!))
        assertEquals(4, codec.decodeReason(codec.encodeReason(4)))
        assertEquals(null, codec.decodeIce(byteArrayOf(9)))

        val app = RuntimeEnvironment.getApplication() as SolsalixApplication
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = app.bridge.also { it.setRelayServerUrl(url) }
        val b = SolsalixBridge.openPersistent(File(root, "b").path, ByteArray(32)).also { it.setRelayServerUrl(url) }
        for (action in listOf(BridgeAction.ToggleConsent, BridgeAction.TapCreateGroup, BridgeAction.SubmitCreateGroup, BridgeAction.GenerateGroupInvite)) a.dispatch(action)
        b.dispatch(BridgeAction.ToggleConsent)
        b.dispatch(BridgeAction.TapJoinGroup)
        b.dispatch(BridgeAction.SubmitJoinByCodeNamed(a.appState().inviteCode!!, "Ann"))
        a.connectionTick()
        b.connectionTick()
        val quiet = QuietPlatform()
        val ownerB = AndroidCallOwner(CallJournal(File(root, "b/j")), BridgeCallHostPort(b, app), WebRtcMediaFactory(app), quiet, codec)
        quiet.owner = ownerB
        b.attachCallOwner()
        CallOwnerEvents.start(b, ownerB)
        val ownerA = app.callOwner!!
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val system = CallSystem(app)
        fun until(what: String, cond: () -> Boolean) = waitFor(what) { system.step(); cond() }
        fun ringing() = until("the ringing card") {
            notifications.getNotification(CallForegroundService.NOTIFICATION_ID)?.extras?.containsKey(Notification.EXTRA_ANSWER_INTENT) == true
        }
        fun bCalls() {
            b.dispatch(BridgeAction.TapParticipant(1u))
            b.dispatch(BridgeAction.TapVoiceCall)
            until("B's confirmation") { ownerB.uiState.phase == CallPhase.CONFIRM_OUTGOING }
            ownerB.onAttemptAction(CallOwnerAction.CONFIRM_OUTGOING, ownerB.uiState.callId)
        }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SolsalixTheme {
                CallOverlay(ownerA.uiState, { a.i18nT(it) }, 16.dp, 8.dp, 1.dp, 48.dp) { action, id -> ownerA.onAttemptAction(action, id) }
            }
        }
        runComposeUiTest {
            setContent { activity.Content() }

            // 1. B calls; A answers in the overlay; both talk; A mutes and hangs up.
            bCalls()
            ringing()
            val connection = system.incoming.last()
            assertEquals("Ann", ownerA.uiState.peerName)
            waitForIdle()
            onNodeWithTag("call_btn_answer").performClick()
            until("both talk") { ownerA.livePhase() == CallPhase.ACTIVE && ownerB.livePhase() == CallPhase.ACTIVE }
            assertEquals(android.telecom.Connection.STATE_ACTIVE, connection.state)
            assertEquals(Notification.CATEGORY_CALL, notifications.getNotification(CallForegroundService.NOTIFICATION_ID).category)
            waitForIdle()
            onNodeWithTag("call_btn_mute").performClick()
            until("A muted") { ownerA.uiState.muted }
            assertEquals(listOf("earpiece", "speaker"), ownerA.uiState.audioRoutes.map { it.key })
            waitForIdle()
            onNodeWithTag("call_btn_speaker").performClick()
            waitForIdle()
            onNodeWithTag("call_btn_hangup").performClick()
            until("the end on both sides") { ownerB.liveMessage() == "remote_ended" && ownerA.liveMessage() == "ended" }

            // 2. B calls again; A declines from the notification.
            bCalls()
            ringing()
            val card = notifications.getNotification(CallForegroundService.NOTIFICATION_ID)
            val decline = card.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
            system.start(shadowOf(decline).savedIntent)
            until("B declined") { ownerB.liveMessage() == "declined" && ownerA.liveMessage() == "declined" }

            // 3. A calls B from the chat, hears the ringback, and cancels: B has a missed call.
            a.dispatch(BridgeAction.TapParticipant(2u))
            a.dispatch(BridgeAction.TapVoiceCall)
            until("A's confirmation") { ownerA.uiState.phase == CallPhase.CONFIRM_OUTGOING }
            waitForIdle()
            onNodeWithTag("call_btn_call").performClick()
            until("B rings and A hears it") {
                ownerA.liveMessage() == "peer_ringing" && ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE }
            }
            assertTrue(telecom.allOutgoingCalls.isNotEmpty())
            waitForIdle()
            onNodeWithTag("call_btn_hangup").performClick()
            until("the missed-call notice") { notifications.allNotifications.any { it.category == Notification.CATEGORY_MISSED_CALL } }
            assertEquals("cancelled", ownerB.liveMessage())
            // Each side's chat shows the three calls, as each side saw them.
            fun lines(bridge: SolsalixBridge) = bridge.dialogWindowForOpenDialog(50u).messages.mapNotNull { it.call?.let { c -> c.outgoing to c.outcome } }
            assertEquals(listOf(false to TALKED, false to DECLINED, true to CANCELLED), lines(a))
            until("B's missed line") { lines(b).size == 3 }
            assertEquals(listOf(true to TALKED, true to DECLINED, false to MISSED), lines(b))
        }
    }
}
