package com.solsalix.ui

import uniffi.solsalix_ffi.SolsalixBridge

/** Polls [SolsalixBridge.connectionTick]. */
private fun connectionChanged(bridge: SolsalixBridge): Boolean = bridge.connectionTick()
