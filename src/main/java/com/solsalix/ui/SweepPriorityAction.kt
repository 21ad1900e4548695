/*
 * Holds a bridge, an Android Context and a concurrent key set, and passes them to
 * solsalixAppContentSweepPriorityCompose on each invoke so callers supply nothing.
 */
package com.solsalix.ui

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import uniffi.solsalix_ffi.SolsalixBridge

internal class SweepPriorityAction(
    private val bridge: SolsalixBridge,
    private val context: Context,
    private val kopiiSeyfaPishutsya: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    suspend operator fun invoke() {
        solsalixAppContentSweepPriorityCompose(bridge, context, kopiiSeyfaPishutsya)
    }
}
