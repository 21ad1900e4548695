/*
 * Opens the native core on a temporary folder and checks that actions, state, translations, errors
 * and nullable results come back through the bindings as sent. The first test opens the folder
 * twice to prove the shell state persists. The second checks errors lifted to
 * SafeBridgeException.Failure from both a bridge and a PurchaseDoorHandle.
 */
package uniffi.solsalix_ffi

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bindings against the native core: arguments and results cross the boundary whole, errors come back lifted. */
@RunWith(RobolectricTestRunner::class)
class BridgeRoundTripTest {
    /**
     * A new folder for each test instance, shared by both openings in the first test, so the
     * second opening sees what the first one stored.
     */
    private val folder = Files.createTempDirectory("core").toFile()

    @Test
    fun dispatchAppStateAndI18nRoundTripAndPersist() {
        SolsalixBridge.openPersistent(folder.path, ByteArray(32)).use { bridge ->
            val start = bridge.appState()
            assertEquals(BridgeScreen.MAIN, start.screen)
            assertFalse(start.consentGiven)
            // A token taken before the dispatches; a later wait with it must return a different
            // token once the visible state has changed.
            val seen = bridge.waitVisibleChange(0uL, 0uL)
            bridge.dispatch(BridgeAction.ToggleConsent)
            bridge.dispatch(BridgeAction.OpenAbout)
            bridge.dispatch(BridgeAction.SelectLanguage("ru"))
            val state = bridge.appState()
            assertTrue(state.consentGiven)
            assertEquals(BridgeOverlay.ABOUT, state.overlay)
            assertNotEquals(seen, bridge.waitVisibleChange(seen, 10uL))
            assertEquals("ru", bridge.i18nCurrentLocale())
            assertEquals(listOf("en", "ru"), bridge.i18nSupportedLocales().map { it.tag })
            assertNotEquals("menu.home", bridge.i18nT("menu.home"))
            // An unknown key comes back unchanged, while a known key such as menu.home comes back
            // translated.
            assertEquals("no.such.key", bridge.i18nT("no.such.key"))
        }
        // The shell state is kept under the data folder.
        SolsalixBridge.openPersistent(folder.path, ByteArray(32)).use { bridge ->
            assertTrue(bridge.appState().consentGiven)
            assertEquals("ru", bridge.i18nCurrentLocale())
        }
    }

    @Test
    fun objectsAndErrorsCrossTheBoundary() {
        SolsalixBridge.openPersistent(folder.path, ByteArray(32)).use { bridge ->
            try {
                bridge.openAttachmentReader("none", 1u, ByteArray(16))
                fail("no attachment to read")
            } catch (e: SafeBridgeException.Failure) {
                assertTrue(e.code.isNotEmpty())
            }
            // An empty scope blob gives null rather than an exception.
            assertNull(bridge.restoreCallScope(ByteArray(0)))
        }
        PurchaseDoorHandle(folder.resolve("door").apply { mkdirs() }.path, "instance", ByteArray(32)).use { door ->
            assertFalse(door.status().configured)
            try {
                // Differing PIN and confirmation raise a Failure with code "mismatch"; a matching
                // pair then configures the door, and a wrong PIN returns false.
                door.create("1234", "4321")
                fail("a confirmation that differs is refused")
            } catch (e: SafeBridgeException.Failure) {
                assertEquals("mismatch", e.code)
            }
            door.create("1234", "1234")
            assertFalse(door.unlock("9999"))
            assertTrue(door.unlock("1234"))
            assertTrue(door.isOpen())
            door.lock()
            assertFalse(door.status().open)
        }
    }
}
