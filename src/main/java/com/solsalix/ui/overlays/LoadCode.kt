/*
 * Fetches the purchase code on the IO dispatcher into codeState; any other exception becomes the
 * error key "purchases.unavailable", and busyState is reset in finally.
 */
package com.solsalix.ui.overlays

import androidx.compose.runtime.MutableState
import com.solsalix.SolsalixApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCode(
    app: SolsalixApplication,
    codeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val code = withContext(Dispatchers.IO) { app.kodPokupki() }
        codeState.value = code
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error.
        throw e
    } catch (e: Exception) {
        errorState.value = "purchases.unavailable"
    } finally {
        busyState.value = false
    }
}
