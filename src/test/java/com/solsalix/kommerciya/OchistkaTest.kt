/*
 * Saves a logo so a purchase deadline exists, then runs the clean-up screen twice: first removing
 * only brand data, then all data. Between the two runs it checks which files remain, that the
 * purchase wait survives both, and that the anchor number stays the same.
 */
package com.solsalix.kommerciya

import android.view.View
import com.solsalix.BrandStore
import com.solsalix.OchistkaActivity
import com.solsalix.SolsalixApplication
import com.solsalix.kommerciya.RelayStandIn.png
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uniffi.solsalix_ffi.BridgeAction

/** The clean-up removes the logo only, or all data, and keeps the licence state and the purchase deadline. */
@RunWith(RobolectricTestRunner::class)
class OchistkaTest {
    private val app = RuntimeEnvironment.getApplication() as SolsalixApplication

    /**
     * Builds the clean-up activity, clicks the option view tagged [box], then the confirm view.
     */
    private fun cleanUp(box: String) {
        val screen = Robolectric.buildActivity(OchistkaActivity::class.java).setup().get().window.decorView
        screen.findViewWithTag<View>(box).performClick()
        screen.findViewWithTag<View>("cleanup_ok").performClick()
    }

    @Test
    fun logoOnlyThenAllData() = runBlocking {
        RelayStandIn.use()
        val files = app.filesDir
        Yakor.poluchit(files)
        // The anchor number taken before any clean-up, to compare at the end.
        val anchor = Yakor.nomer(files)
        val store = BrandStore(app)
        while (!store.brand.value.loaded) Thread.sleep(10)
        store.putCandidate(png(984, 480), png(256, 256)).getOrThrow()
        store.openWindow(60)
        store.save().getOrThrow()
        File(files, BrandStore.PURCHASE_DEADLINE).delete()  // the deadline is now only in brand/brand.json
        // An unrelated file that tells removing the logo apart from removing all data.
        File(files, "notes").writeText("x")
        app.bridge.dispatch(BridgeAction.ToggleConsent)  // the core keeps its settings under files/

        cleanUp("cleanup_logo")
        assertFalse(File(files, "brand").exists())
        assertTrue(File(files, "notes").exists() && app.dataFolder.exists())
        assertFalse(BrandStore(app).mozhnoKupit())  // moved to the sidecar before brand/ went

        cleanUp("cleanup_all_data")
        assertFalse(File(files, "notes").exists())
        assertFalse(app.dataFolder.exists())
        // The sidecar written by the logo clean-up also outlives the all-data one.
        assertTrue(File(files, BrandStore.PURCHASE_DEADLINE).exists())
        assertEquals(anchor, Yakor.nomer(files))
    }
}
