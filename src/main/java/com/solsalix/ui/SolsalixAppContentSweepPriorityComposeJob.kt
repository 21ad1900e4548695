package com.solsalix.ui

import android.content.Context
import uniffi.solsalix_ffi.SolsalixBridge
import java.util.concurrent.ConcurrentHashMap

/**
 * Suspending wrapper; forwards to solsalixAppContentSweepPriorityCompose in the same argument order.
 */
suspend fun solsalixAppContentSweepPriorityComposeJob(bridge: SolsalixBridge, context: Context, kopiiSeyfaPishutsya: ConcurrentHashMap.KeySetView<String, Boolean>) { solsalixAppContentSweepPriorityCompose(bridge, context, kopiiSeyfaPishutsya) }
