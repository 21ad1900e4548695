package com.solsalix.shell

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uniffi.solsalix_ffi.BridgeReentrySaveOutcome
import uniffi.solsalix_ffi.SolsalixBridge

/** The re-entry matcher: start taps, the fields in order, end taps; anything else starts over. */
class ReentryRulesTest {
    @Test
    fun onlyTheExactPatternUnlocks() {
        val dir = Files.createTempDirectory("reentry").toFile()
        val bridge = SolsalixBridge.openPersistent(dir.path, ByteArray(32))
        try {
            // Two plain taps, field 5, field 7, one plain tap.
            assertEquals(BridgeReentrySaveOutcome.SAVED, bridge.reentrySaveScenario(2u, byteArrayOf(5, 7), 1u).outcome)
            bridge.reentryLockSession()
            assertTrue(bridge.reentryLocked())
            val plain: UByte? = null
            val wrong = mapOf(
                "wrong order" to listOf(plain, plain, 7u, 5u, plain),
                "too many start taps" to listOf(plain, plain, plain, 5u, 7u, plain),
                "a plain tap among the fields" to listOf(plain, plain, 5u, plain, 7u, plain),
            )
            for ((why, taps) in wrong) {
                taps.forEach { assertTrue(why, bridge.reentryTap(it)) }
                // A field tap cannot be a start, so the next attempt begins from nothing.
                assertTrue(why, bridge.reentryTap(99u))
            }
            for (t in listOf(plain, plain, 5u)) assertTrue(bridge.reentryTap(t))
            assertTrue(bridge.reentryTap(7u))
            assertFalse(bridge.reentryTap(plain))
            assertFalse(bridge.reentryLocked())
            // Out of range patterns are refused and the saved one stays.
            assertEquals(BridgeReentrySaveOutcome.INVALID, bridge.reentrySaveScenario(0u, byteArrayOf(5), 1u).outcome)
            assertEquals(2, bridge.reentryConfigRead().numbers.size)
            // Disabled, leaving does not lock.
            bridge.reentryToggleEnabled(false)
            bridge.reentryLockSession()
            assertFalse(bridge.reentryLocked())
        } finally {
            bridge.close()
            dir.deleteRecursively()
        }
    }
}
