/*
 * Runs the PIN check on the IO dispatcher and writes its outcome into Compose states; busyState is
 * reset in finally on success, failure or cancellation.
 */
package com.solsalix.ui.overlays

import androidx.compose.runtime.MutableState
import com.solsalix.SolsalixApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.PurchaseDoorStatus

internal suspend fun checkPin(
    app: SolsalixApplication,
    entered: String,
    repeated: String?,
    doorState: MutableState<PurchaseDoorStatus?>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val (status, unlocked) =
            withContext(Dispatchers.IO) { app.proveritPin(entered, repeated) }
        doorState.value = status
        // The door status is published even when the PIN is rejected.
        if (!unlocked) errorState.value = "purchases.wrong_pin"
    } catch (e: CancellationException) {
        // On cancellation the purchases object is closed, then the exception is rethrown so the
        // coroutine still ends cancelled.
        app.purchases.close()
        throw e
    } catch (e: Exception) {
        errorState.value = "purchases.unavailable"
    } finally {
        busyState.value = false
    }
}
