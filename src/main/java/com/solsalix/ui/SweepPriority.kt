package com.solsalix.ui

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import uniffi.solsalix_ffi.SolsalixBridge

/** Runs the priority sweep with the set of safe copies currently being written. */
fun sweepPriority(
    bridge: SolsalixBridge,
    context: Context,
    kopiiSeyfaPishutsya: ConcurrentHashMap.KeySetView<String, Boolean>,
) = solsalixAppContentSweepPriorityCompose(bridge, context, kopiiSeyfaPishutsya)
