package com.solsalix.ui.overlays

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.BrandStore
import kotlinx.coroutines.CoroutineScope

class BrandOverlayLambda13(
    private val state0: MutableState<Any?>,
    private val store: BrandStore,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val context: Context,
) : (Boolean) -> Any? {
    /**
     * Forwards the new Boolean to brandOverlayBooleanChanged with the captured states, store,
     * scope and context, and the argument order must match.
     */
    override fun invoke(p1: Boolean): Any? = brandOverlayBooleanChanged(state0, store, scope, state1, state2, state3, state4, context, p1)
}
