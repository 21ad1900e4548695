package com.solsalix.safe

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import com.solsalix.SolsalixApplication
import com.solsalix.ui.safeKeyWipeCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The safe's door: create with a code, lock, unlock, change the code, erase and resume it, delete the safe key. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SafeDoorTest {
    @Test
    fun createLockUnlockChangeAndErase() = runSafe {
        assertTrue(shows("safe_door_label"))
        door(1, 2, 3)
        door(1, 2, 3)
        assertTrue("documents after the code is set", shows("safe_tab_documents"))
        tap("safe_back")
        // Closed, then opened again: the door asks for the code.
        runBlocking { (it.application as SolsalixApplication).personalSafe().lock() }
        settle()
        door(9, 9)
        assertTrue(shows("safe_error"))
        door(1, 2, 3)
        assertTrue(shows("safe_tab_documents"))
        runBlocking { (it.application as SolsalixApplication).personalSafe().lock() }
        settle()
        // Change: the current code, the new one twice; the door locks again.
        tap("safe_protection_rebind")
        door(1, 2, 3)
        door(4, 5)
        door(4, 5)
        assertTrue(shows("safe_door_label"))
        door(4, 5)
        assertTrue(shows("safe_tab_documents"))
        // Erase: warned, then the code; the door reads "Destroying" and goes on from there.
        tap("safe_erase")
        tap("safe_erase_continue")
        door(4, 5, confirm = "safe_erase_commit")
        assertTrue(shows("safe_destroying"))
        tap("safe_terminate_resume")
        assertTrue(shows("safe_door_label"))
        assertFalse(shows("safe_protection_rebind"))
    }

    @Test
    fun deletingTheSafeKeyErasesWithoutTheCode() = runBlocking {
        SafeDevice.install()
        val app = RuntimeEnvironment.getApplication() as SolsalixApplication
        val safe = app.personalSafe()
        safe.create(byteArrayOf(7, 7), byteArrayOf(7, 7))
        val stage = mutableStateOf(1)
        val error = mutableStateOf<String?>(null)
        safeKeyWipeCoroutine(app, stage, error)
        assertNull(error.value)
        assertEquals(2, stage.value)
        assertFalse(SafeRuntime(app, app.bridge).open())
    }
}
