package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.SolsalixApplication
import com.solsalix.safe.SafeKeyWipe

internal suspend fun safeKeyWipeCoroutine(
    context: Context,
    safeKeyStage: MutableState<Int>,
    safeKeyError: MutableState<String?>,
) {
    try {
        val runtime = ((context.applicationContext) as SolsalixApplication)
            .personalSafe()
        // If the cast or the wipe throws, the stage is left unchanged and only the error key is
        // set. The stage becomes 2 only when wipe returns without throwing.
        SafeKeyWipe.wipe(context, runtime)
        safeKeyStage.value = 2
    } catch (e: Exception) {
        safeKeyError.value = "safe.operation_failed"
    }
}
