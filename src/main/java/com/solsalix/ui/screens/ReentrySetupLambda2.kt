package com.solsalix.ui.screens

import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * No-argument callback that forwards its captured flags, bridge and three states to
 * reentrySetupLambda in constructor order.
 */
private class ReentrySetupLambda2(
    val enabled: Boolean,
    val bridge: SolsalixBridge,
    val flag: Boolean,
    val firstState: MutableState<ReentrySetupState>,
    val secondState: MutableState<String?>,
    val thirdState: MutableState<String?>
) : Function0<Unit> {
  override operator fun invoke() {
    return reentrySetupLambda(
        enabled,
        bridge,
        flag,
        firstState,
        secondState,
        thirdState,
    )
  }
}
