package com.solsalix.ui.overlays

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solsalix.BrandStore
import kotlinx.coroutines.CoroutineScope

class BrandOverlayLambda14(
    private val scope: CoroutineScope,
    private val stateValue: State<Any?>,
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val store: BrandStore,
    private val state2: MutableState<Any?>,
    private val action0: () -> Any?,
) : (KeyboardActionScope) -> Any? {
    /**
     * Handles a keyboard action by forwarding it to brandOverlayKeyboardAction, together with the
     * captured scope, states, store and callback.
     */
    override fun invoke(p1: KeyboardActionScope): Any? = brandOverlayKeyboardAction(scope, stateValue, state0, state1, store, state2, action0, p1)
}
