/*
 * Runs the safe runtime with no screen, on the Robolectric device that the @Before step installs.
 * The tests drive SafeRuntime through command calls, which hand its core object to a lambda. A
 * refusal surfaces as SafeBridgeException.Failure, and the failure helper turns it into its code
 * string, or "none" when the block succeeds. Order matters: the safe must be created and unlocked
 * before an import or an erasure. The erasure test then builds a second SafeRuntime over the same
 * files to play the next process. The metadata test calls the core's cleaner on raw bytes.
 */
package com.solsalix.safe

import androidx.compose.runtime.mutableStateOf
import com.solsalix.SolsalixApplication
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeBridgeException
import uniffi.solsalix_ffi.SafeSourcePort
import uniffi.solsalix_ffi.safeLaundryClean

/** The rules the safe's jobs rest on: a wrong code and the lock-out, the metadata strip, an erasure resumed after the process died. */
@RunWith(RobolectricTestRunner::class)
class SafeRulesTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SolsalixApplication

    /**
     * Runs before every test, so the key store, storage figures and decoder helper exist before
     * personalSafe is touched.
     */
    @Before
    fun device() = SafeDevice.install()

    private fun code(vararg d: Int) = ByteArray(d.size) { d[it].toByte() }

    /**
     * Only Failure is caught, so any other exception still fails the test.
     */
    private suspend fun SafeRuntime.failure(block: suspend () -> Unit): String =
        try { block(); "none" } catch (e: SafeBridgeException.Failure) { e.code }

    /**
     * The cast throws if the core answers status with another type, failing the test.
     */
    private suspend fun SafeRuntime.door() = command { it.status() } as SafeAnswer.DoorStatus

    @Test
    fun wrongCodesLockTheDoorOutForGrowingTimes() = runBlocking {
        val safe = app.personalSafe()
        // A fresh app has no safe yet, so open reports false.
        assertFalse(safe.open())
        safe.create(code(1, 2, 3, 12), code(1, 2, 3, 12))
        assertEquals("Locked", safe.door().state)
        // The wrong code is a prefix of the right one, so only the exact code counts. Two misses
        // leave no wait; the third starts one between 1 ms and 30 s.
        repeat(2) { assertEquals("rejected", safe.failure { safe.command { it.unlock(code(1, 2, 3)) } }) }
        assertEquals(0uL, safe.door().waitMs)
        assertEquals("rejected", safe.failure { safe.command { it.unlock(code(9)) } })
        val wait = safe.door().waitMs
        assertTrue(wait in 1uL..30_000uL)
        // The right code does not open the door while the lock-out lasts, nor after a restart.
        assertEquals("wait", safe.failure { safe.command { it.unlock(code(1, 2, 3, 12)) } })
        // forgetDeleted followed by open stands for a restart, and the lock-out is still there
        // when the door is read back.
        safe.forgetDeleted()
        assertTrue(safe.open())
        assertTrue(safe.door().waitMs > 0uL)
    }

    @Test
    fun anErasureCutShortIsFinishedWhenTheSafeOpensAgain() = runBlocking {
        val safe = app.personalSafe()
        // Collects the key store aliases, so the test can see that create adds keys and that the
        // finished erasure leaves the set as before.
        val keys = { java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList().toSet() }
        val before = keys()
        safe.create(code(4, 4), code(4, 4))
        assertTrue(keys().size > before.size)
        safe.command { it.unlock(code(4, 4)) }
        val text = "kept in the safe".toByteArray()
        // Gives the erasure some content to destroy.
        importFrom(app, safe, "note.txt", Source(text), text.size.toULong(), null, null, mutableStateOf(null))
        safe.command { it.terminationStart(false) }
        safe.command { it.terminationFirst() }
        safe.command { it.terminationCommit(code(4, 4)) }
        // The erasure runs in steps: start, first, commit with the current code, then
        // terminationStep. The test stops after one step that reports it is not complete, so the
        // door stays in Destroying.
        assertFalse((safe.command { it.terminationStep() } as SafeAnswer.TerminationDone).complete)
        assertEquals("Destroying", safe.door().state)
        // The process dies here; the next one finds the erasure and finishes it before anything else.
        val next = SafeRuntime(app, app.bridge)
        assertFalse(next.open())
        assertFalse(File(app.noBackupFilesDir, "safe").exists())
        assertEquals(before, keys())
    }

    @Test
    fun metadataIsStrippedFromImages() {
        val exif = byteArrayOf(0x49, 0x49, 42, 0, 8, 0, 0, 0, 1, 0, 0x25, 0x88.toByte(), 4, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val app1 = "Exif".toByteArray() + byteArrayOf(0, 0) + exif
        // The APP1 length is written as one byte and counts its own two bytes: 32 bytes of app1
        // plus 2 gives 34. The file then ends with a scan segment and the end marker.
        val jpeg = byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xe1.toByte(), 0, (app1.size + 2).toByte()) + app1 +
            byteArrayOf(0xff.toByte(), 0xda.toByte(), 0, 2, 5, 6, 0xff.toByte(), 0xd9.toByte())
        val clean = safeLaundryClean(jpeg, "image/jpeg")
        assertTrue("gps" in clean.removed)
        // Everything from the APP1 marker through its body is gone; the start marker, scan segment
        // and end marker stay byte for byte.
        assertTrue(clean.bytes.contentEquals(byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte(), 0xda.toByte(), 0, 2, 5, 6, 0xff.toByte(), 0xd9.toByte())))
    }

    /**
     * A port over a fixed array, where at is the read position. Once at reaches the end,
     * copyOfRange returns an empty array.
     */
    private class Source(private val bytes: ByteArray) : SafeSourcePort {
        private var at = 0
        override fun read(maximum: UInt): ByteArray =
            bytes.copyOfRange(at, minOf(bytes.size, at + maximum.toInt())).also { at += it.size }
        override fun releaseStream() {}
    }
}
