package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.ui.screens.NaborChata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * Same capture-and-forward shape as NaborChataAction, but invoke calls
 * solsalixAppNaborChataSecondAction; both share one constructor signature, so swapping the class
 * changes only the target.
 */
class NaborChataSecondAction(val chata: NaborChata, val scope: CoroutineScope, val dispatcher: ExecutorCoroutineDispatcher, val state: MutableState<String>, val state1: MutableState<String>, val context: Context, val bridge: SolsalixBridge, val function: (BridgeAppState) -> Unit, val state2: MutableState<Boolean>, val state3: MutableState<ULong?>, val state4: MutableState<ULong?>, val state5: MutableState<ULong?>) : Function0<Unit> { override fun invoke() { solsalixAppNaborChataSecondAction(chata, scope, dispatcher, state, state1, context, bridge, function, state2, state3, state4, state5) } }
