package com.solsalix.call

import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeCallOutcome.MISSED
import uniffi.solsalix_ffi.SolsalixBridge

/** The call owner's branches between two cores of one group, both on quiet platforms. */
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    companion object {
        private val root: File = Files.createTempDirectory("sx-rules").toFile()
        private lateinit var relay: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic
        fun start() = relayStandIn().let { relay = it.first; url = it.second }

        @AfterClass @JvmStatic
        fun stop() {
            relay.destroy()
            root.deleteRecursively()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Devices A (slot 1) and B ("Ann", slot 2) in a new group, with A's call owner. */
    private fun devices(name: String, ringsA: Boolean = true): Triple<SolsalixBridge, SolsalixBridge, AndroidCallOwner> {
        val (a, b) = listOf("a", "b").map { SolsalixBridge.openPersistent(File(root, "$name-$it").path, ByteArray(32)) }
        oneGroup(a, b, url)
        return Triple(a, b, quietOwner(app, a, File(root, "$name-a/j"), rings = ringsA))
    }

    private fun ask(bridge: SolsalixBridge, peerSlot: UByte) {
        bridge.dispatch(BridgeAction.TapParticipant(peerSlot))
        bridge.dispatch(BridgeAction.TapVoiceCall)
    }

    /** The call id the overlay shows, once the main thread has taken the owner's last state. */
    private fun AndroidCallOwner.id(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return uiState.callId
    }

    private fun AndroidCallOwner.act(action: CallOwnerAction) = onAttemptAction(action, id())

    @Test
    fun simultaneousCallsLeaveOne() {
        val (a, b, ownerA) = devices("glare")
        val ownerB = quietOwner(app, b, File(root, "glare-b/j"))
        ask(a, 2u)
        ask(b, 1u)
        waitFor("both confirmations") { ownerA.livePhase() == CallPhase.CONFIRM_OUTGOING && ownerB.livePhase() == CallPhase.CONFIRM_OUTGOING }
        ownerA.act(CallOwnerAction.CONFIRM_OUTGOING)
        ownerB.act(CallOwnerAction.CONFIRM_OUTGOING)
        // One side's incoming call wins over its own; the other side's call rings there.
        waitFor("one call") { setOf(ownerA.livePhase(), ownerB.livePhase()) == setOf(CallPhase.INCOMING, CallPhase.OUTGOING) }
        val (ringing, calling) = if (ownerA.livePhase() == CallPhase.INCOMING) ownerA to ownerB else ownerB to ownerA
        waitFor("the ringback") { calling.liveMessage() == "peer_ringing" }
        assertEquals(calling.id(), ringing.id())
        ringing.act(CallOwnerAction.DECLINE_INCOMING)
        waitFor("the decline") { calling.liveMessage() == "declined" }
    }

    @Test
    fun unansweredCallEndsAsMissed() {
        val (a, b, ownerA) = devices("timeout", ringsA = false)
        val ownerB = quietOwner(app, b, File(root, "timeout-b/j"))
        ask(b, 1u)
        waitFor("B's confirmation") { ownerB.livePhase() == CallPhase.CONFIRM_OUTGOING }
        ownerB.act(CallOwnerAction.CONFIRM_OUTGOING)
        waitFor("A's incoming call") { ownerA.livePhase() == CallPhase.INCOMING }
        // The call is shown only when most of its minute has passed: it rings out what is left.
        ShadowSystemClock.advanceBy(Duration.ofMillis(59_500))
        ownerA.onIncomingPresented(ownerA.id()!!, true)
        waitFor("no answer") { ownerA.liveMessage() == "no_answer" && ownerB.liveMessage() == "declined" }
        a.dispatch(BridgeAction.TapParticipant(2u))
        assertEquals(listOf(false to MISSED), a.dialogWindowForOpenDialog(10u).messages.mapNotNull { it.call?.let { c -> c.outgoing to c.outcome } })
    }

    @Test
    fun ringingCallIsRestoredAfterRestart() {
        val (a, b, ownerA) = devices("restore")
        val journal = File(root, "restore-b/j")
        val before = quietOwner(app, b, journal, pump = false)
        ask(a, 2u)
        waitFor("A's confirmation") { ownerA.livePhase() == CallPhase.CONFIRM_OUTGOING }
        ownerA.act(CallOwnerAction.CONFIRM_OUTGOING)
        // B's first process journals the offer and rings; then it is gone.
        val offer = b.nextCallOwnerEvent(20_000u)!!
        assertTrue(CallOwnerEvents.handle(before, offer.event))
        b.acknowledgeCallOwnerEvent(offer.sequence)
        waitFor("B rings") { before.livePhase() == CallPhase.INCOMING && ownerA.liveMessage() == "peer_ringing" }
        val id = before.id()
        before.closeForProcessShutdown()
        // The next process finds the call in the journal: it rings again and can be answered.
        val after = quietOwner(app, b, journal, pump = false)
        after.restorePendingIncoming()
        CallOwnerEvents.start(b, after)
        waitFor("the call again") { after.livePhase() == CallPhase.INCOMING }
        assertEquals(id, after.id())
        after.act(CallOwnerAction.ANSWER_INCOMING)
        waitFor("both talk") { after.livePhase() == CallPhase.ACTIVE && ownerA.livePhase() == CallPhase.ACTIVE }
        ownerA.act(CallOwnerAction.END_CURRENT)
        waitFor("the end") { after.liveMessage() == "remote_ended" }
    }
}
