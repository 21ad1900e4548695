package com.solsalix.kommerciya

import org.robolectric.RuntimeEnvironment
import com.solsalix.BrandStore
import com.solsalix.SolsalixApplication
import com.solsalix.kommerciya.RelayStandIn.png
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeError

/** The instance licence and passport, and the rules the logo purchase rests on: the relay refuses, the cooldown, the logo checks. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication() as SolsalixApplication

    @Before
    fun setUp() {
        RelayStandIn.use()
        Yakor.poluchit(app.filesDir)
    }

    private fun reason(r: Result<*>) = (r.exceptionOrNull() as BrandStore.Reason).code

    @Test
    fun relayRefusesTheLicenceAndTheAppGoesOnUnpaid() = runBlocking {
        // The pass, a purchase code and a fresh passport are all refused for good (no retry).
        assertEquals("otkazano", assertThrows(IllegalStateException::class.java) { app.propusk.dostup() }.message)
        assertThrows(IllegalStateException::class.java) { app.kodPokupki() }
        app.proveritPin("24680", "24680")
        val (rows, stale) = app.prochitatPokupki(true)
        assertTrue(rows.isEmpty() && stale)
        // The logo code goes unsigned and is refused as invalid; the core's own record of one too.
        assertEquals("neveren", reason(app.brandStore.checkCode(" ABC-1 ")))
        app.bridge.setRelayServerUrl(RelayStandIn.url)
        assertFalse(app.bridge.dispatchWithPurchaseOutcome(BridgeAction.AcceptLogoPassword("l-x", "a", 3u)))
        assertEquals(BridgeError.SEATS_PASSWORD_INVALID, app.bridge.appState().lastError)
    }

    @Test
    fun savedLogoStartsTheWeekBeforeTheNextPurchase() = runBlocking {
        val store = BrandStore(app)
        while (!store.brand.value.loaded) Thread.sleep(10)
        assertTrue(store.mozhnoKupit())
        store.putCandidate(png(984, 480), png(256, 256)).getOrThrow()
        assertEquals("istek", reason(store.save()))  // no save window is open
        store.openWindow(60)
        store.save().getOrThrow()
        assertTrue(store.pokupkaLogotipaCherez() in 7 * 86400L - 5..7 * 86400L)
        // Refused before any request; a restart keeps the wait (from the sidecar file).
        assertEquals("povtor_pozzhe", reason(store.checkCode("abc")))
        assertFalse(BrandStore(app).mozhnoKupit())
    }

    @Test
    fun logoChecks() {
        assertEquals("png", BrandStore.check(png(984, 480)).getOrThrow())
        assertEquals("storony", reason(BrandStore.check(png(980, 480))))
        assertEquals("format", reason(BrandStore.check(png(984, 480, extra = "acTL"))))
        assertEquals("format", reason(BrandStore.check("not an image".toByteArray())))
        assertEquals("ves", reason(BrandStore.check(png(984, 480) + ByteArray(BrandStore.PNG_MAX_BYTES))))
        assertEquals("znachok", reason(BrandStore.checkIcon(png(256, 256, colourType = 2))))
        assertTrue(BrandStore.checkIcon(png(256, 256, colourType = 2, extra = "tRNS")).isSuccess)
    }
}
