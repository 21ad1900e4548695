/*
 * Checks that the call journal in a temp file is read back by a fresh instance. A replayed offer
 * adds no entry, so the first keeps its time and presented mark. A cancel makes the call terminal,
 * and removing the offer, then the scope, persists.
 */
package com.solsalix.call

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The journal a ringing call is restored from after the process died. */
class CallJournalTest {
    @Test
    fun survivesRestartAndKeepsTheFirstRecord() {
        val file = Files.createTempDirectory("sx-journal").resolve("j.bin").toFile()
        val scope = byteArrayOf(1)
        val id = ByteArray(16) { 7 }
        // Builds entries that share one scope and call id and differ only in packet type, sequence
        // and time.
        fun entry(type: CallPacketType, sequence: Long, at: Long, received: Boolean = true) =
            CallJournal.Entry(scope, "Ann", CallSignal(type, id, sequence, 0, byteArrayOf(9)), at, !received, received)
        val now = System.currentTimeMillis()
        val journal = CallJournal(file)
        assertTrue(journal.record(entry(CallPacketType.OFFER, 1, now - 5_000)))
        // A replay records the offer again: the first time stays, and so does the presented mark.
        assertTrue(journal.markPresented(scope, id))
        assertTrue(journal.record(entry(CallPacketType.OFFER, 1, now)))
        assertFalse(journal.hasTerminal(scope, id))
        journal.record(entry(CallPacketType.CANCEL, 2, now))
        val again = CallJournal(file)
        // Two entries, not three: the offer at now - 5 000 that was presented, and the cancel at
        // now that never was.
        assertEquals(listOf(now - 5_000 to true, now to false), again.read()!!.map { it.recordedAtMillis to it.presented })
        assertTrue(again.hasTerminal(scope, id))
        assertTrue(again.removeIncomingOffer(scope, id))
        assertEquals(listOf(CallPacketType.CANCEL), again.read()!!.map { it.signal.type })
        again.removeScope(scope)
        assertEquals(0, CallJournal(file).read()!!.size)
        file.parentFile.deleteRecursively()
    }
}
