package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.ui.screens.FotoChata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Only the FotoChata arrives at call time and is passed last, after the arguments fixed at
 * construction, so one instance serves every chosen item.
 */
class FotoChataAction(val map: Map<String, String>, val scope: CoroutineScope, val dispatcher: ExecutorCoroutineDispatcher, val state: MutableState<String>, val context: Context, val state1: MutableState<ULong?>, val bridge: SolsalixBridge, val function: (BridgeAppState) -> Unit, val state2: MutableState<Boolean>, val state3: MutableState<ULong?>, val state4: MutableState<ULong?>, val state5: MutableState<ULong?>) : Function1<FotoChata, Unit> { override fun invoke(fotoChata: FotoChata) { solsalixAppFotoChataAction(map, scope, dispatcher, state, context, state1, bridge, function, state2, state3, state4, state5, fotoChata) } }
