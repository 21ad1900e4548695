package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.SolsalixApplication
import com.solsalix.safe.SafeKeyWipe

private suspend fun safeKeyWipeEffect(
    context: Context,
    safeKeyStage: MutableState<Int>,
    safeKeyError: MutableState<String?>,
) {
    try {
        val app = context.applicationContext as SolsalixApplication
        val safe = app.personalSafe()
        SafeKeyWipe.wipe(context, safe)
        // The stage becomes 2 only when wipe returns without throwing.
        safeKeyStage.value = 2
    } catch (_: Exception) {
        safeKeyError.value = "safe.operation_failed"
    }
}
