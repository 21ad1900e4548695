package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Suspending wrapper that forwards its arguments unchanged to solsalixAppContentSweepOutgoing.
 */
suspend fun solsalixAppContentSweepOutgoingJob(context: Context, bridge: SolsalixBridge, kopiiZhdut: MutableState<Boolean>) { solsalixAppContentSweepOutgoing(context, bridge, kopiiZhdut) }
