package com.solsalix.ui.overlays

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.solsalix.BrandStore
import kotlinx.coroutines.CoroutineScope

class BrandOverlayLambda10(
    private val state0: MutableState<Any?>,
    private val store: BrandStore,
    private val scope: CoroutineScope,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>,
    private val context: Context,
) : (Uri) -> Any? {
    /**
     * Passes the selected Uri to brandOverlayUriSelected along with the captured states, store,
     * scope and context, in that fixed order.
     */
    override fun invoke(p1: Uri): Any? = brandOverlayUriSelected(state0, store, scope, state1, state2, state3, state4, state5, context, p1)
}
