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

private fun solsalixAppContentNaborPoverhLambda208Lambda204Lambda203(
    uriMap: Map<String, Uri>,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    knownIdsState: MutableState<Set<String>>,
    context: Context,
    appState: MutableState<BridgeAppState>,
    bridge: SolsalixBridge,
    function: (String) -> String,
    sizeState: MutableState<ULong>,
    offsetState: MutableState<ULong>,
    participantsState: MutableState<List<ParticipantView>>,
    loadingState: MutableState<Boolean>,
    f: FotoChata
) {
    // Photos from a set are opened as ordinary attachments, using the attachment's own id,
    // filename and MIME.
    solsalixAppContentOpenAttachment(
        uriMap, scope, dispatcher, knownIdsState, context, appState, bridge, function,
        sizeState, offsetState, participantsState, loadingState,
        f.att.attachmentId, f.att.filename, f.att.mime
    )
}

private fun solsalixAppContentNaborPoverhLambda208Lambda206Lambda205(
    chata: NaborChata,
    appState: MutableState<BridgeAppState>,
    photoIdState: MutableState<String>
) {
    // No photo id is passed, and the set is then marked as shown in overlay.
    solsalixAppContentOtkrytFoto(appState, photoIdState, null)
    chata.overlay = true
}

private fun solsalixAppContentOtkrytVlozhenie(
    appState: MutableState<BridgeAppState>,
    photoIdState: MutableState<String>,
    uriMap: Map<String, Uri>,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    knownIdsState: MutableState<Set<String>>,
    context: Context,
    bridge: SolsalixBridge,
    function: (String) -> String,
    sizeState: MutableState<ULong>,
    offsetState: MutableState<ULong>,
    participantsState: MutableState<List<ParticipantView>>,
    loadingState: MutableState<Boolean>,
    bytes: ByteArray,
    filename: String,
    mime: String
) {
    // A name and MIME that vidFoto recognises open in the photo viewer, keyed by the hex form of
    // bytes; anything else goes through the generic attachment opener with the raw bytes as its
    // id.
    if (vidFoto(filename, mime) != null) {
        solsalixAppContentOtkrytFoto(appState, photoIdState, solsalixAppContentIdHex(bytes))
    } else {
        solsalixAppContentOpenAttachment(
            uriMap, scope, dispatcher, knownIdsState, context, appState, bridge, function,
            sizeState, offsetState, participantsState, loadingState, bytes, filename, mime
        )
    }
}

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
        emapkaAppContent30_3_103_1_1(bridge, image, pendingState, context, flagState, countState, indexState, resultState)
    }
}

private fun emapkaAppContentLambda536Lambda456Lambda455Lambda442Lambda441(
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    application: SolsalixApplication,
    pendingState: MutableState<String>,
    context: Context,
    flagState: MutableState<String>,
    countState: MutableState<Int>,
    indexState: MutableState<Int>,
    resultState: MutableState<String>,
    view: ConcurrentHashMap.KeySetView<*, *>,
    i: Int
) {
    // i must be non-negative: toUInt() reinterprets -1 as 4294967295. The removal action is issued
    // on the caller's thread before the background cleanup starts.
    solsalixAppContentAct(
        bridge, scope, application, dispatcher, pendingState, context, flagState, countState, indexState, resultState,
        BridgeAction.RemovePriorityFile(i.toUInt(), null)
    )
    // The cleanup of view runs on dispatcher, not on the calling thread.
    scope.launch(dispatcher) {
        emapkaAppContent30_3_108_1_1_1(bridge, context, view)
    }
}

private fun emapkaAppContentLambda536Lambda456Lambda455Lambda448Lambda447(
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    application: SolsalixApplication,
    pendingState: MutableState<String>,
    context: Context,
    flagState: MutableState<String>,
    countState: MutableState<Int>,
    indexState: MutableState<Int>,
    resultState: MutableState<String>,
    doneState: MutableState<Boolean>
) {
    // SendPriority is issued synchronously, and only the doneState update is moved to dispatcher.
    solsalixAppContentAct(
        bridge, scope, application, dispatcher, pendingState, context, flagState, countState, indexState, resultState,
        BridgeAction.SendPriority
    )
    scope.launch(dispatcher) {
        emapkaAppContent30_3_108_4_1_1(doneState)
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
    scope.launch {
        emapkaAppContent30_14_2_2_2_1_1(context, pickedState, textState)
    }
}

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

/** Копирует выбранный системным пикером файл в кэш `outgoing/` и возвращает (путь, имя). */
private fun copyPicked(
    context: Context,
    uri: Uri,
    outDir: File = File(context.cacheDir, "outgoing")
): Pair<String, String>? = try {
    // Any failed step leaves the name as "file": a null cursor, a missing DISPLAY_NAME column, or
    // an empty result.
    val name = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 for an absent column, and moveToFirst is false on an empty
        // cursor; both checks must pass before getString.
        if (col >= 0 && cursor.moveToFirst()) cursor.getString(col) else null
    } ?: "file"
    // The directory is created on every call, and the return value is ignored; a failure surfaces
    // as an exception when dest is opened, which the catch turns into null.
    outDir.mkdirs()
    // File(name).name keeps only the last path segment of the display name, so "a/../b.pdf"
    // becomes "b.pdf" and the copy lands directly in outDir; a name that reduces to empty falls
    // back to "file".
    val baseName = File(name).name.ifEmpty { "file" }
    // The nanoTime prefix gives two picks with the same display name distinct paths, e.g.
    // "123456789_report.pdf", so a later copy does not overwrite an earlier one.
    val dest = File(outDir, System.nanoTime().toString() + "_" + baseName)
    // If the provider returns no stream, the whole function returns null before dest is written.
    context.contentResolver.openInputStream(uri)?.use { input ->
        dest.outputStream().use { out -> input.copyTo(out) }
    } ?: return null
    // The path uses the stripped baseName, but the returned name is the display name as the
    // provider gave it.
    dest.absolutePath to name
} catch (e: Exception) {
    null
}

/** MIME для документов, пришедших как application/zip: OOXML и ODF восстанавливаются по расширению. */
fun documentMime(filename: String, mime: String): String {
    // Only application/zip is rewritten; every other MIME passes through unchanged.
    if (mime != "application/zip") return mime
    // A name without a dot yields "" and falls to else. lowercase() makes "Report.DOCX" match
    // "docx", whereas "archive.zip" keeps application/zip.
    return when (filename.substringAfterLast('.', "").lowercase()) {
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "odt" -> "application/vnd.oasis.opendocument.text"
        "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
        "odp" -> "application/vnd.oasis.opendocument.presentation"
        else -> mime
    }
}

/** Preferred-locale list for message text: the app locale first, then ja as the CJK fallback,
 *  then the system locales, without duplicates. */
@Composable
fun messageTextLocales(): LocaleList {
    val appLocale = localLocale.current
    // distinct() keeps the first occurrence, so an app locale of ja, or a system locale equal to
    // an earlier entry, appears once and the priority order holds.
    return LocaleList(
        (listOf(Locale(appLocale), Locale("ja")) + LocaleList.current.localeList).distinct()
    )
}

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

internal fun solsalixAppContentLambda154(textState: MutableState<String?>, text: String?) {
    textState.value = text
}

private fun solsalixAppContentLambda157(textState: MutableState<String>, text: String) {
    textState.value = text
}

private fun solsalixAppContentLambda164(textState: MutableState<String>, text: String) {
    textState.value = text
}

private fun solsalixAppContentLambda172(pairState: MutableState<Pair<ByteArray, String>>, pair: Pair<ByteArray, String>) {
    pairState.value = pair
}

internal fun solsalixAppContentLambda180(knownIdsState: MutableState<Set<String>>, knownIds: Set<String>) {
    knownIdsState.value = knownIds
}

/**
 * This is public so it can be called outside this file; it only forwards to the private body.
 */
fun solsalixAppContentNaborPoverhForward194(
    chata: NaborChata,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    knownIdsState: MutableState<Set<String>>,
    appState: MutableState<BridgeAppState>,
    context: Context,
    bridge: SolsalixBridge,
    function: (String) -> String,
    sizeState: MutableState<ULong>,
    offsetState: MutableState<ULong>,
    participantsState: MutableState<List<ParticipantView>>,
    loadingState: MutableState<Boolean>
) = solsalixAppContentNaborPoverhLambda194Lambda193(
    chata, scope, dispatcher, knownIdsState, appState, context, bridge, function, sizeState,
    offsetState, participantsState, loadingState
)

/**
 * Like the forwarder above, this is public and only forwards.
 */
fun solsalixAppContentNaborPoverhForward203(
    uriMap: Map<String, Uri>,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    knownIdsState: MutableState<Set<String>>,
    context: Context,
    appState: MutableState<BridgeAppState>,
    bridge: SolsalixBridge,
    function: (String) -> String,
    sizeState: MutableState<ULong>,
    offsetState: MutableState<ULong>,
    participantsState: MutableState<List<ParticipantView>>,
    loadingState: MutableState<Boolean>,
    chata: FotoChata
) = solsalixAppContentNaborPoverhLambda208Lambda204Lambda203(
    uriMap, scope, dispatcher, knownIdsState, context, appState, bridge, function, sizeState,
    offsetState, participantsState, loadingState, chata
)

/**
 * Like the forwarder above, this is public and only forwards.
 */
fun solsalixAppContentNaborPoverhForward198(
    chata: NaborChata,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    knownIdsState: MutableState<Set<String>>,
    appState: MutableState<BridgeAppState>,
    context: Context,
    bridge: SolsalixBridge,
    function: (String) -> String,
    sizeState: MutableState<ULong>,
    offsetState: MutableState<ULong>,
    participantsState: MutableState<List<ParticipantView>>,
    loadingState: MutableState<Boolean>
) = solsalixAppContentNaborPoverhLambda199Lambda198(
    chata, scope, dispatcher, knownIdsState, appState, context, bridge, function, sizeState,
    offsetState, participantsState, loadingState
)
