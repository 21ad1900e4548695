/*
 * One polling step that checks the bridge for parcel work, wakes the receiver when there is some,
 * and runs the priority and outgoing sweeps; hadWork is only read.
 */
package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import uniffi.solsalix_ffi.SolsalixBridge

suspend fun solsalixAppContentParcelWork(bridge: SolsalixBridge, hadWork: Ref.BooleanRef, kopiiZhdut: MutableState<Boolean>, context: Context, kopiiSeyfaPishutsya: ConcurrentHashMap.KeySetView<String, Boolean>): Boolean {
    val parcelWork = bridge.hasParcelWork()
    if (parcelWork) bridge.wakeReceiver()
    // The priority sweep runs only once no work remains, and only if hadWork was set or kopiiZhdut
    // reads true.
    if (!parcelWork && (hadWork.element || solsalixAppContentGetKopiiZhdut(kopiiZhdut))) solsalixAppContentSweepPriorityCompose(bridge, context, kopiiSeyfaPishutsya)
    // The outgoing sweep is skipped only when all three flags are false.
    if (parcelWork || hadWork.element || solsalixAppContentGetKopiiZhdut(kopiiZhdut)) solsalixAppContentSweepOutgoing(context, bridge, kopiiZhdut)
    return parcelWork
}
