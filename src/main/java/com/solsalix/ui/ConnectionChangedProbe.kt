/*
 * Exposes the bridge's connection tick as a suspending call that returns its Boolean.
 */
package com.solsalix.ui

import uniffi.solsalix_ffi.SolsalixBridge

internal class ConnectionChangedProbe(
    private val bridge: SolsalixBridge,
) {
    suspend operator fun invoke(): Boolean = bridge.connectionTick()
}
