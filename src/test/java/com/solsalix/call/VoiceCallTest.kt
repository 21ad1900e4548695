/*
 * Drives three calls between the app (A) and a second core (B) through the UI, notifications and
 * Telecom as Robolectric shows them, then compares each side's chat record of them. B's first call
 * is answered from A's ringing card and ended from the overlay. B's next call is declined from the
 * card, and A's own call is cancelled while B rings. Waits run CallSystem.step between looks, so
 * services, connections and audio routes move forward while the test polls.
 */
package com.solsalix.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.ToneGenerator
import android.telecom.TelecomManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import com.solsalix.PHONE
import com.solsalix.SolsalixApplication
import com.solsalix.runApp
import com.solsalix.settle
import com.solsalix.tap
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeCallOutcome.CANCELLED
import uniffi.solsalix_ffi.BridgeCallOutcome.DECLINED
import uniffi.solsalix_ffi.BridgeCallOutcome.MISSED
import uniffi.solsalix_ffi.BridgeCallOutcome.TALKED
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Two devices in one group, both on the relay stand-in: the app (A: its activity and call overlay,
 * with Android's Telecom, notifications, services and tones under Robolectric) and a second core (B)
 * whose owner runs on a quiet platform. Media connects only through the offer, answer and
 * candidates the cores carried.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class VoiceCallTest {
    companion object {
        private val root: File = Files.createTempDirectory("sx-call").toFile()
        private lateinit var relay: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun startRelay() {
            relayStandIn().let { relay = it.first; url = it.second }
        }

        @AfterClass @JvmStatic
        fun stopRelay() {
            relay.destroy()
            root.deleteRecursively()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun callsBetweenTwoDevices() {
        // The codecs round-trip through the core, and refuse what they cannot read.
        val codec = BridgeCallProtocolCodec()
        // Encodes ticket [1, 2] with sdp "v=0" under 3, then decodes under the same 3, which gives
        // both back.
        val offer = codec.decodeOffer(codec.encodeOffer(byteArrayOf(1, 2), "v=0", 3)!!, 3)!!
        assertEquals(listOf<Byte>(1, 2) to "v=0", offer.ticket.toList() to offer.sdp)
        // Decoding under 4 what was encoded under 3 gives null instead of an offer.
        assertEquals(null, codec.decodeOffer(codec.encodeOffer(byteArrayOf(1), "v=0", 3)!!, 4))
        assertEquals("v=1", codec.decodeAnswer(codec.encodeAnswer("v=1")!!))
        val ice = CallIceBody(listOf(CallIceCandidate("0", 0, "candidate:1")), true)
        assertEquals(ice, codec.decodeIce(codec.encodeIce(ice.candidates, true)!!))
        assertEquals(4, codec.decodeReason(codec.encodeReason(4)))
        // A lone byte is not an encoded ICE body, so it decodes to null.
        assertEquals(null, codec.decodeIce(byteArrayOf(9)))

        val app = RuntimeEnvironment.getApplication() as SolsalixApplication
        // Robolectric reports permissions as denied until granted, so the microphone is granted
        // before A's owner needs it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = app.bridge
        val b = SolsalixBridge.openPersistent(File(root, "b").path, ByteArray(32))
        oneGroup(a, b, url)
        val ownerB = quietOwner(app, b, File(root, "b/j"))
        // A's owner is the application's own and runs on the Android platform, while B's runs on
        // the quiet one.
        val ownerA = app.callOwner!!
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val system = CallSystem(app)
        // Every wait in the test runs Telecom's and the services' due work between looks.
        fun until(what: String, cond: () -> Boolean) = waitFor(what, system::step, cond)
        fun card() = notifications.getNotification(CallForegroundService.NOTIFICATION_ID)
        // The card counts as ringing once its extras carry an answer intent.
        fun ringing() = until("the ringing card") { card()?.extras?.containsKey(Notification.EXTRA_ANSWER_INTENT) == true }
        // Returns the intent wrapped in the card's pending intent under [extra], so the test can
        // deliver it by hand.
        fun cardAction(extra: String) = shadowOf(card().extras.getParcelable(extra, PendingIntent::class.java)!!).savedIntent
        // B picks slot 1 (A), asks for a voice call and confirms it with the call id its overlay
        // shows.
        fun bCalls() {
            b.dispatch(BridgeAction.TapParticipant(1u))
            b.dispatch(BridgeAction.TapVoiceCall)
            until("B's confirmation") { ownerB.uiState.phase == CallPhase.CONFIRM_OUTGOING }
            ownerB.onAttemptAction(CallOwnerAction.CONFIRM_OUTGOING, ownerB.uiState.callId)
        }

        runApp { controller ->
            // 1. B calls; A answers from the ringing notification; in the overlay A mutes, turns
            // the speaker on and off and hangs up.
            bCalls()
            ringing()
            // The newest incoming connection Telecom made belongs to this call.
            val connection = system.incoming.last()
            assertEquals("Ann", ownerA.uiState.peerName)
            // The answer intent goes to the running activity, while the decline below is sent as a
            // service start.
            controller.newIntent(cardAction(Notification.EXTRA_ANSWER_INTENT))
            until("both talk") { ownerA.livePhase() == CallPhase.ACTIVE && ownerB.livePhase() == CallPhase.ACTIVE }
            assertEquals(android.telecom.Connection.STATE_ACTIVE, connection.state)
            assertEquals(Notification.CATEGORY_CALL, card().category)
            tap("call_btn_mute")
            until("A muted") { ownerA.uiState.muted }
            // These two routes are the ones CallSystem gives each new connection.
            assertEquals(listOf("earpiece", "speaker"), ownerA.uiState.audioRoutes.map { it.key })
            // The route request is answered by CallSystem.step, which sets the new audio state on
            // the connection.
            tap("call_btn_speaker")
            until("the speaker on") { ownerA.uiState.speakerActive }
            tap("call_btn_speaker")
            until("the speaker off") { !ownerA.uiState.speakerActive }
            tap("call_btn_hangup")
            until("the end on both sides") { ownerB.liveMessage() == "remote_ended" && ownerA.liveMessage() == "ended" }

            // 2. B calls again; A declines from the notification.
            bCalls()
            ringing()
            system.start(cardAction(Notification.EXTRA_DECLINE_INTENT))
            until("B declined") { ownerB.liveMessage() == "declined" && ownerA.liveMessage() == "declined" }

            // 3. A calls B from the chat, hears the ringback, and cancels: B has a missed call.
            a.dispatch(BridgeAction.TapParticipant(2u))
            until("A's chat with Ann") { settle(); onAllNodes(hasTestTag("chat_voice_call")).fetchSemanticsNodes().isNotEmpty() }
            tap("chat_voice_call")
            until("A's confirmation") { ownerA.uiState.phase == CallPhase.CONFIRM_OUTGOING }
            tap("call_btn_call")
            until("B rings and A hears it") {
                ownerA.liveMessage() == "peer_ringing" && ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_SUP_RINGTONE }
            }
            // A's call went out through Telecom as an outgoing call.
            assertTrue(telecom.allOutgoingCalls.isNotEmpty())
            tap("call_btn_hangup")
            until("the missed-call notice") { notifications.allNotifications.any { it.category == Notification.CATEGORY_MISSED_CALL } }
            assertEquals("cancelled", ownerB.liveMessage())
            // Each side's chat shows the three calls, as each side saw them.
            fun lines(bridge: SolsalixBridge) = bridge.dialogWindowForOpenDialog(50u).messages.mapNotNull { it.call?.let { c -> c.outgoing to c.outcome } }
            assertEquals(listOf(false to TALKED, false to DECLINED, true to CANCELLED), lines(a))
            // B's record of the cancelled call can arrive after A's, so the test waits for it.
            until("B's missed line") { lines(b).size == 3 }
            assertEquals(listOf(true to TALKED, true to DECLINED, false to MISSED), lines(b))
        }
    }
}
