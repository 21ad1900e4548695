/*
 * Holds the thin helpers the app content passes around as callbacks: three start bridge work in a
 * coroutine, and the rest each read or write one Compose state holder. The launch helpers take the
 * caller's CoroutineScope and ExecutorCoroutineDispatcher, start the work on that dispatcher and
 * return at once. Each hands the bridge, the shared MutableState holders and its own argument to
 * an emapkaAppContent function. The getters and setters do nothing beyond value access, so every
 * write lands directly in the state that the composition reads.
 */
package com.solsalix.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import com.solsalix.Brand
import com.solsalix.SolsalixApplication
import com.solsalix.ReadyUpdate
import com.solsalix.safe.SafeIncoming
import com.solsalix.safe.SafeTarget
import com.solsalix.safe.SafeViewOnlyRequest
import com.solsalix.ui.i18n.localLocale
import com.solsalix.ui.screens.CallPresentationRequirement
import com.solsalix.ui.screens.FotoChata
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.vidFoto
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeOfflineNotice
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * launch returns a Job that is dropped here, so the caller neither waits for this run nor can
 * cancel it on its own; only cancelling scope stops it. The row index i is forwarded unchanged.
 */
private fun solsalixAppContentLambda536Lambda217Lambda216(
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    pendingState: MutableState<String>,
    flagState: MutableState<String>,
    context: Context,
    countState: MutableState<Int>,
    indexState: MutableState<Int>,
    resultState: MutableState<String>,
    i: Int
) {
    // The bridge call runs on dispatcher rather than on the caller's thread.
    scope.launch(dispatcher) {
        emapkaAppContent30_1_1_1(bridge, i, pendingState, flagState, context, countState, indexState, resultState)
    }
}

/**
 * Same as the helper above but without an index, so the forwarded call gets only the bridge and
 * the state holders.
 */
private fun solsalixAppContentLambda536Lambda219Lambda218(
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    pendingState: MutableState<String>,
    flagState: MutableState<String>,
    context: Context,
    countState: MutableState<Int>,
    indexState: MutableState<Int>,
    resultState: MutableState<String>
) {
    // Like the call above, this runs on dispatcher.
    scope.launch(dispatcher) {
        emapkaAppContent30_2_1_1(bridge, pendingState, flagState, context, countState, indexState, resultState)
    }
}

/**
 * Getter and setter pairs for indexState and countState; a read inside composition subscribes that
 * composition to the holder, so a later write through the setter recomposes it.
 */
private fun solsalixAppContentLambda536Lambda456Lambda320(indexState: MutableState<Int>): Int {
    return indexState.value
}

private fun solsalixAppContentLambda536Lambda456Lambda321(indexState: MutableState<Int>, value: Int) {
    indexState.value = value
}

private fun solsalixAppContentLambda536Lambda456Lambda327(countState: MutableState<Int>): Int {
    return countState.value
}

private fun solsalixAppContentLambda536Lambda456Lambda328(countState: MutableState<Int>, value: Int) {
    countState.value = value
}

private fun emapkaAppContentLambda536Lambda456Lambda432Lambda431(
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    pendingState: MutableState<String>,
    context: Context,
    flagState: MutableState<String>,
    countState: MutableState<Int>,
    indexState: MutableState<Int>,
    resultState: MutableState<String>,
    image: ByteArray
) {
    // The image bytes are handed to dispatcher unchanged; the coroutine holds this array
    // reference.
    scope.launch(dispatcher) {
        // The argument order here differs from the two calls above: context comes before
        // flagState, so a change to either signature must keep the positions matched.
        emapkaAppContent30_3_103_1_1(bridge, image, pendingState, context, flagState, countState, indexState, resultState)
    }
}

private fun emapkaAppContentLambda536Lambda522Lambda521Lambda518Lambda517Lambda516(
    scope: CoroutineScope,
    textState: MutableState<String?>,
    context: Context,
    pickedState: MutableState<String>
) {
    // The text is cleared before the coroutine starts. This launch has no dispatcher, so it runs
    // in the scope's own context.
    solsalixAppContentLambda154(textState, null)
    // Because textState is already null at this point, observers see the cleared value even if the
    // coroutine is cancelled before it runs.
    scope.launch {
        emapkaAppContent30_14_2_2_2_1_1(context, pickedState, textState)
    }
}

/**
 * Appends requirement.name after the entries read through solsalixAppContentLambda32: with those
 * entries [A] and a name B the holder gets a new list [A, B], and B again gives [A, B, B].
 */
private fun solsalixAppContentLambda538Lambda537(
    requirement: CallPresentationRequirement,
    listState: MutableState<ArrayList<String>>
) {
    // A fresh ArrayList is assigned because an in-place add to the held list would not count as a
    // state write. Duplicate names are not filtered.
    solsalixAppContentLambda33(
        listState,
        ArrayList(solsalixAppContentLambda32(listState) + requirement.name)
    )
}

/**
 * From here on each helper is a single assignment or read of one holder, with no check on the
 * value passed.
 */
private fun solsalixAppLambda2(textState: MutableState<String>, text: String) {
    textState.value = text
}

private fun solsalixAppContentLambda9(incomingState: MutableState<SafeIncoming>, incoming: SafeIncoming) {
    incomingState.value = incoming
}

private fun solsalixAppContentLambda12(requestState: MutableState<SafeViewOnlyRequest>, request: SafeViewOnlyRequest) {
    requestState.value = request
}

private fun solsalixAppContentLambda15(targetState: MutableState<SafeTarget>, target: SafeTarget) {
    targetState.value = target
}

private fun solsalixAppContentLambda19(textState: MutableState<String>, text: String) {
    textState.value = text
}

private fun solsalixAppContentLambda29(
    requirementState: MutableState<CallPresentationRequirement>,
    requirement: CallPresentationRequirement
) {
    requirementState.value = requirement
}

/**
 * The ArrayList is stored by reference, so mutating it after this call changes the held list
 * without a state write, and readers are not notified.
 */
private fun solsalixAppContentLambda33(listState: MutableState<ArrayList<String>>, list: ArrayList<String>) {
    listState.value = list
}

private fun solsalixAppContentLambda48(appState: MutableState<BridgeAppState>, newState: BridgeAppState) {
    appState.value = newState
}

private fun solsalixAppContentLambda51(
    participantsState: MutableState<List<ParticipantView>>,
    participants: List<ParticipantView>
) {
    participantsState.value = participants
}

private fun solsalixAppContentLambda54(imagesState: MutableState<Map<Int, ImageBitmap>>, images: Map<Int, ImageBitmap>) {
    imagesState.value = images
}

private fun solsalixAppContentLambda71(sizeState: MutableState<ULong>, size: ULong) {
    sizeState.value = size
}

/**
 * These three take read-only State, so they can only return the current value.
 */
private fun solsalixAppContentLambda89(brandState: State<Brand>): Brand {
    return brandState.value
}

private fun solsalixAppContentLambda93(timeState: State<Long>): Long {
    return timeState.value
}

private fun solsalixAppContentLambda99(readyUpdateState: State<ReadyUpdate>): ReadyUpdate {
    return readyUpdateState.value
}

private fun solsalixAppContentLambda132(noticeState: MutableState<BridgeOfflineNotice>, notice: BridgeOfflineNotice) {
    noticeState.value = notice
}

/**
 * Internal, so it is visible across the module; passing null clears the text, which the launching
 * helper above does before it starts its work.
 */
internal fun solsalixAppContentLambda154(textState: MutableState<String?>, text: String?) {
    textState.value = text
}

private fun solsalixAppContentLambda157(textState: MutableState<String>, text: String) {
    textState.value = text
}

private fun solsalixAppContentLambda164(textState: MutableState<String>, text: String) {
    textState.value = text
}

/**
 * The ByteArray inside the pair is kept by reference, so later writes to that array show through
 * this state without a new assignment.
 */
private fun solsalixAppContentLambda172(pairState: MutableState<Pair<ByteArray, String>>, pair: Pair<ByteArray, String>) {
    pairState.value = pair
}

/**
 * Replaces the whole set, because the holder has no merge; adding or dropping an id takes passing
 * a new set.
 */
internal fun solsalixAppContentLambda180(knownIdsState: MutableState<Set<String>>, knownIds: Set<String>) {
    knownIdsState.value = knownIds
}
