package com.solsalix.safe

import android.content.Context
import kotlinx.coroutines.withTimeout
import uniffi.solsalix_ffi.SafeAnswer

object SafeKeyWipe {
    private const val PREFS = "safe_key_switch"
    private const val SHOWN = "delete_safe_key_shown"

    /**
     * Returns false when the flag has never been stored.
     */
    fun shown(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(SHOWN, false)

    fun setShown(context: Context, value: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(SHOWN, value).apply()
    }

    suspend fun wipe(context: Context, runtime: SafeRuntime) {
        // Open the Safe, run the termination sequence, then step until erasure completes. With no
        // safe on this device there is nothing to erase.
        if (!runtime.open()) return
        // The order matters here: start, first, then commit with an empty argument.
        runtime.command { it.terminationStart(true) }
        runtime.command { it.terminationFirst() }
        runtime.command { it.terminationCommit(ByteArray(0)) }
        // Up to SAFE_MAX_ERASE_STEPS steps, each limited to SAFE_ERASE_STEP_TIMEOUT_MS. Any answer
        // other than TerminationDone fails the cast.
        repeat(SAFE_MAX_ERASE_STEPS) {
            val done = withTimeout(SAFE_ERASE_STEP_TIMEOUT_MS) { runtime.command { it.terminationStep() } as SafeAnswer.TerminationDone }
            if (done.complete) {
                // Deleted state is forgotten only after erasure reports completion.
                runtime.forgetDeleted()
                return
            }
        }
        error("Erasure did not finish")
    }
}
