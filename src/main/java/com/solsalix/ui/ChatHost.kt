/*
 * Hosts the chat screens, the priority compose panel, the forward bar and the parcel work loop,
 * plus helpers that turn picked or safe-chosen files into attachments. ChatHost reads a feed
 * window from the bridge on the feed dispatcher and turns each screen callback into a BridgeAction
 * through send. File work (copying picks, saving, adding priority files) runs on the action queue
 * and then redraws on Main. Two shared pieces of state keep sweeps away from files still in use:
 * Vybrannoe's hold and release around a send, and the safeDrafts set that names priority drafts
 * being written.
 */
package com.solsalix.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.SolsalixApplication
import com.solsalix.safe.SafeIncoming
import com.solsalix.safe.SafeIncomingItem
import com.solsalix.safe.SafeScreen
import com.solsalix.safe.SafeSelectionFull
import com.solsalix.safe.SafeTarget
import com.solsalix.safe.SafeViewOnlyDialog
import com.solsalix.safe.SafeViewOnlyRequest
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.overlays.PrioritySendPanel
import com.solsalix.ui.screens.ChannelChat
import com.solsalix.ui.screens.ChatScreen
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.NaborOverlay
import com.solsalix.ui.screens.Nabory
import com.solsalix.ui.screens.PREDEL_NABORA
import com.solsalix.ui.screens.PeresylkaPolosa
import com.solsalix.ui.screens.PickedFile
import com.solsalix.ui.screens.ProsmotrFoto
import com.solsalix.ui.screens.SafeChatHooks
import com.solsalix.ui.screens.Vybrannoe
import com.solsalix.ui.screens.fotoPerepiski
import com.solsalix.ui.theme.SolsalixColors
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeDialogWindow
import uniffi.solsalix_ffi.BridgeOfflineNotice
import uniffi.solsalix_ffi.BridgeOutgoingAttachment
import uniffi.solsalix_ffi.BridgeScreen
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * The chats' part of the host: the open dialog's feed window (re-read on every dialog revision,
 * [OKNO_LENTY] messages more each time the top is reached), the CHAT or CHANNEL_CHAT screen with
 * its attachment paths (open — executables refused —, save to a document, copy, share, to and from
 * the safe, view-only), the collected set and the photo viewer over it, and the queued-offline
 * notice. [queue] is the host's action queue, [lenta] its feed queue; [send] dispatches an action
 * and [redraw] re-reads the state.
 */
@Composable
internal fun ChatHost(
    state: BridgeAppState,
    bridge: SolsalixBridge,
    queue: CoroutineDispatcher,
    lenta: CoroutineDispatcher,
    dialogRevision: ULong,
    canPostInChannel: Boolean,
    send: (BridgeAction) -> Unit,
    redraw: () -> Unit,
) {
    // With no compose key or no peer slot the host draws nothing, since every action below needs
    // both.
    val key = state.dialogComposeKey ?: return
    val peer = state.dialogPeerSlot ?: return
    val context = LocalContext.current
    // The cast expects the application to be a SolsalixApplication; personalSafe() is taken from
    // it for every safe screen below.
    val application = context.applicationContext as SolsalixApplication
    val scope = rememberCoroutineScope()
    val t = rememberT()
    // Keyed by the dialog, so opening another chat starts again at OKNO_LENTY; each reach of the
    // top adds OKNO_LENTY, so after two reaches the window asks for three times OKNO_LENTY
    // messages.
    var limit by remember(key) { mutableIntStateOf(OKNO_LENTY) }
    var window by remember(key) { mutableStateOf<BridgeDialogWindow?>(null) }
    // Any change of dialog, revision or limit restarts the effect and cancels a read still in
    // flight; until the first read returns, window is null, so messages is empty and firstIndex is
    // 0.
    LaunchedEffect(key, dialogRevision, limit) {
        window = withContext(lenta) { bridge.dialogWindowForOpenDialog(limit.toUInt()) }
    }
    val w = window
    val messages = w?.messages.orEmpty()
    // firstIndex is the feed index of messages[0], so a feed index maps to a list position by
    // subtracting it: with firstIndex 40, index 43 is messages[3].
    val firstIndex = w?.firstIndex?.toInt() ?: 0
    // These states are remembered without the dialog key, unlike limit and window, so they outlive
    // a switch to another dialog while the host stays composed.
    val openFailedIds = remember { mutableStateOf(setOf<String>()) }
    val cachedUris = remember { mutableStateMapOf<String, Uri>() }
    val pendingSave = remember { mutableStateOf<Pair<ByteArray, String>?>(null) }
    val openedPhoto = remember { mutableStateOf<String?>(null) }
    val naborBusy = remember { mutableStateOf(false) }
    val safeTarget = remember { mutableStateOf<SafeTarget?>(null) }
    val safeIncoming = remember { mutableStateOf<SafeIncoming?>(null) }
    // A taken offer leaves the safe open, its "saved" notice showing, until the safe is closed.
    val safeSaved = remember { mutableStateOf(false) }
    val viewOnly = remember { mutableStateOf<SafeViewOnlyRequest?>(null) }
    // reader(id) opens nothing itself; it returns a suspend function that builds and runs a
    // QueuedAttachmentReaderOpen for this key and peer only when the safe or the viewer calls it.
    val reader: (ByteArray) -> (suspend () -> uniffi.solsalix_ffi.ParcelReader) = { id ->
        { QueuedAttachmentReaderOpen(queue, bridge, key, peer, id)() }
    }
    // ACTION_CREATE_DOCUMENT: the picked document gets the attachment named in pendingSave.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val pending = pendingSave.value
        // The pending pair is cleared before the result is checked, so a cancelled picker leaves
        // nothing behind for the next save.
        pendingSave.value = null
        val target = result.data?.data
        // The save runs only with a pending attachment, a picked document and RESULT_OK; any other
        // result just drops the request.
        if (pending != null && target != null && result.resultCode == Activity.RESULT_OK) {
            // Writing runs on the action queue; the redraw goes back to Main once the write
            // returns.
            scope.launch(queue) {
                saveAttachmentToDocument(context, bridge, peer, pending.first, cachedUris, target, pending.second)
                withContext(Dispatchers.Main) { redraw() }
            }
        }
    }
    // The action code selects the path: 0 (open) goes to otkrytVlozhenie, which also gets the
    // dialog key and openedPhoto, while 1 (copy) and 2 (share) go to openAttachment with the code
    // passed on.
    val open = { id: ByteArray, name: String, mime: String, action: Int ->
        if (action == 0) {
            otkrytVlozhenie(key, openedPhoto, cachedUris, scope, queue, openFailedIds, context, peer, bridge, t, redraw, id, name, mime)
        } else {
            openAttachment(cachedUris, scope, queue, openFailedIds, context, peer, bridge, t, redraw, id, name, mime, action)
        }
    }
    // The onToSafe completion clears the offer and sets safeSaved, which by itself keeps
    // SafeScreen shown until the user closes it.
    val hooks = SafeChatHooks(
        onFromSafe = { safeTarget.value = safeIntoChat(context, key) },
        onToSafe = { id, name -> safeIncoming.value = SafeIncoming(name, reader(id)) { safeIncoming.value = null; safeSaved.value = true } },
        onOpenViewOnly = { id, name, mime -> viewOnly.value = SafeViewOnlyRequest(name, mime, reader(id)) },
    )
    // The index arrives as a feed index; with firstIndex 40, index 43 edits messages[3], and an
    // index outside the loaded window sends nothing. The trailing Unit gives the lambda a Unit
    // result instead of Unit?.
    val rename = { index: Int, attachment: Int, name: String ->
        messages.getOrNull(index - firstIndex)?.let { m ->
            send(BridgeAction.EditOwnMessage(index.toUInt(), null, attachment.toUInt(), name, m.clientTxnId))
        }
        Unit
    }
    // One send path serves both screens: the channel screen calls it as onAttachFiles, the chat
    // screen as onSendFiles.
    val sendFiles = { files: List<PickedFile>, priority: Boolean ->
        sendPickedFiles(bridge, scope, queue, peer, context, redraw, files, priority)
    }
    Box(Modifier.fillMaxSize()) {
        // The two screens take mostly the same callbacks, but the channel screen trims message and
        // priority text before sending, and only the chat screen gets onAttachFromSafe.
        if (state.screen == BridgeScreen.CHANNEL_CHAT) {
            ChannelChat(
                otherName = state.dialogPeerName.orEmpty(),
                messages = messages,
                chatExpanded = state.chatExpanded.map { it.toInt() },
                chatSelection = state.chatSelection.map { it.toInt() },
                confirmingDelete = state.chatSelectionConfirming,
                sendPausedUntil = state.chatBlockRemainingSecs,
                canPost = canPostInChannel,
                onBack = { send(BridgeAction.NavigateBack) },
                onStartVoiceCall = { send(BridgeAction.TapVoiceCall) },
                onSendMessage = { send(BridgeAction.SendMessage(peer, it.trim())) },
                onSendPriority = { send(BridgeAction.SendChannelPriority(it.trim())) },
                onLongTapPeer = { send(BridgeAction.LongTapParticipant(peer)) },
                onToggleExpand = { send(BridgeAction.ToggleChatMessageExpanded(it.toUInt())) },
                onToggleSelect = { send(BridgeAction.ToggleChatMessageSelected(it.toUInt())) },
                onCancelSelection = { send(BridgeAction.CancelChatSelection) },
                onRequestDelete = { send(BridgeAction.RequestDeleteChatSelection) },
                onConfirmDelete = { both ->
                    send(if (both) BridgeAction.ConfirmDeleteChatSelectionForBoth else BridgeAction.ConfirmDeleteChatSelection)
                },
                onDeleteAll = { send(BridgeAction.ConfirmDeleteAllChatMessages) },
                onAcknowledgePriority = { send(BridgeAction.AcknowledgePriority(it.toUInt())) },
                priorityPausedUntil = state.priorityBlockRemainingSecs,
                onAttachFiles = sendFiles,
                onSaveAttachment = { id, name, mime -> saveAttachmentTo(saveLauncher, pendingSave, id, name, mime) },
                onOpenAttachment = { id, name, mime -> open(id, name, mime, 0) },
                onCopyAttachment = { id, name, mime -> open(id, name, mime, 1) },
                onShareAttachment = { id, name, mime -> open(id, name, mime, 2) },
                openFailedIds = openFailedIds.value,
                onCancelAttachment = { send(BridgeAction.CancelAttachment(peer, it)) },
                onRequestAttachmentAgain = { send(BridgeAction.RequestAttachmentAgain(peer, it)) },
                onEditMessage = { index, txn, text -> send(BridgeAction.EditOwnMessage(index.toUInt(), text, null, null, txn)) },
                onRenameSentAttachment = rename,
                hooks = hooks,
                soundSignal = state.notifyGlobalRegular,
                vibrationSignal = state.notifyGlobalPriority,
                initialDraft = state.dialogDraft,
                sessionKey = peer,
                onDraftChange = { send(BridgeAction.SetDialogDraft(it)) },
                firstIndex = firstIndex,
                onReadUp = { limit += OKNO_LENTY },
                vanishSecs = state.dialogVanishSecs,
                onSetVanish = { send(BridgeAction.SetDialogVanish(it)) },
                chatKey = key,
                onSeenUpTo = { send(BridgeAction.MarkDialogSeen(peer, it)) },
            )
        } else {
            // onAttachFromSafe is null when consent is not given; with consent it stages a
            // SafeTarget that puts the chosen files into this chat's composer.
            ChatScreen(
                otherName = state.dialogPeerName.orEmpty(),
                messages = messages,
                firstIndex = firstIndex,
                chatExpanded = state.chatExpanded.map { it.toInt() },
                chatSelection = state.chatSelection.map { it.toInt() },
                confirmingDelete = state.chatSelectionConfirming,
                chatKey = key,
                initialDraft = state.dialogDraft,
                vanishSecs = state.dialogVanishSecs,
                onBack = { send(BridgeAction.NavigateBack) },
                onSendMessage = { send(BridgeAction.SendMessage(peer, it)) },
                onDraftChange = { send(BridgeAction.SetDialogDraft(it)) },
                onToggleExpand = { send(BridgeAction.ToggleChatMessageExpanded(it.toUInt())) },
                onToggleSelect = { send(BridgeAction.ToggleChatMessageSelected(it.toUInt())) },
                onCancelSelection = { send(BridgeAction.CancelChatSelection) },
                onRequestDelete = { send(BridgeAction.RequestDeleteChatSelection) },
                onConfirmDelete = { both ->
                    send(if (both) BridgeAction.ConfirmDeleteChatSelectionForBoth else BridgeAction.ConfirmDeleteChatSelection)
                },
                onDeleteAll = { send(BridgeAction.ConfirmDeleteAllChatMessages) },
                onSetVanish = { send(BridgeAction.SetDialogVanish(it)) },
                onAcknowledgePriority = { send(BridgeAction.AcknowledgePriority(it.toUInt())) },
                onSeenUpTo = { send(BridgeAction.MarkDialogSeen(peer, it)) },
                onCancelAttachment = { send(BridgeAction.CancelAttachment(peer, it)) },
                onRequestAttachmentAgain = { send(BridgeAction.RequestAttachmentAgain(peer, it)) },
                onSaveAttachment = { id, name, mime -> saveAttachmentTo(saveLauncher, pendingSave, id, name, mime) },
                onOpenAttachment = { id, name, mime -> open(id, name, mime, 0) },
                onCopyAttachment = { id, name, mime -> open(id, name, mime, 1) },
                onShareAttachment = { id, name, mime -> open(id, name, mime, 2) },
                onEditMessage = { index, txn, text -> send(BridgeAction.EditOwnMessage(index.toUInt(), text, null, null, txn)) },
                onRenameSentAttachment = rename,
                onSendFiles = sendFiles,
                onSendPriority = { send(BridgeAction.SendChannelPriority(it)) },
                onAttachFromSafe = if (state.consentGiven) ({ safeTarget.value = safeIntoChat(context, key) }) else null,
                hooks = hooks,
                openFailedIds = openFailedIds.value,
                sendPausedSecs = state.chatBlockRemainingSecs,
                priorityPausedSecs = state.priorityBlockRemainingSecs,
                onStartVoiceCall = { send(BridgeAction.TapVoiceCall) },
                onLongTapPeer = { send(BridgeAction.LongTapParticipant(peer)) },
                onReadUp = { limit += OKNO_LENTY },
                soundSignal = state.notifyGlobalRegular,
                vibrationSignal = state.notifyGlobalPriority,
            )
        }
        // What waits in the outbox while offline is said once above the feed.
        state.offlineNotice?.let { notice ->
            Text(
                t(if (notice == BridgeOfflineNotice.PRIORITY_QUEUED) "offline.priority_queued" else "offline.message_queued"),
                color = SolsalixColors.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 56.dp)
                    .background(SolsalixColors.surfaceSecondary)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .testTag("chat_offline_notice"),
            )
        }
        // Drawn after the screen inside the Box, so the set overlay and the photo viewer sit above
        // the feed; firstIndex > 0 is passed as mozhnoStarshe and the callback grows limit by
        // OKNO_LENTY, the same as the screens' onReadUp.
        NaborPoverh(
            application, scope, queue, bridge, key, peer, Nabory.dlya(key), messages, firstIndex > 0,
            { limit += OKNO_LENTY }, state.consentGiven, openedPhoto, naborBusy, safeIncoming, safeSaved, t, redraw,
            onOutside = { id, name, mime -> open(id, name, mime, 0) },
            reader = reader,
        )
    }
    // Closing the safe clears all three triggers at once, so a target, an offer and a saved notice
    // never outlive one close.
    if (safeTarget.value != null || safeIncoming.value != null || safeSaved.value) {
        SafeScreen(application.personalSafe(), safeTarget.value, safeIncoming.value) {
            safeTarget.value = null
            safeIncoming.value = null
            safeSaved.value = false
            redraw()
        }
    }
    // A view-only request opens its dialog until the dialog reports dismissal, which drops the
    // request.
    viewOnly.value?.let { request -> SafeViewOnlyDialog(application.personalSafe(), request) { viewOnly.value = null } }
}

/**
 * The collected set over the chat ([NaborOverlay]: to this chat, to another chat, to the safe,
 * share out) and the photo viewer ([ProsmotrFoto]) while [openedPhoto] names a photo of this
 * dialog ("key|id").
 */
@Composable
private fun NaborPoverh(
    application: SolsalixApplication,
    scope: CoroutineScope,
    queue: CoroutineDispatcher,
    bridge: SolsalixBridge,
    key: String,
    peer: UByte,
    nabor: NaborChata,
    messages: List<uniffi.solsalix_ffi.BridgeDialogMessage>,
    mozhnoStarshe: Boolean,
    onStarshe: () -> Unit,
    consentGiven: Boolean,
    openedPhoto: MutableState<String?>,
    naborBusy: MutableState<Boolean>,
    safeIncoming: MutableState<SafeIncoming?>,
    safeSaved: MutableState<Boolean>,
    t: (String) -> String,
    redraw: () -> Unit,
    onOutside: (ByteArray, String, String) -> Unit,
    reader: (ByteArray) -> (suspend () -> uniffi.solsalix_ffi.ParcelReader),
) {
    val context = LocalContext.current
    // Items whose messages left the feed (deleted, vanished) leave the set too.
    LaunchedEffect(messages) { nabor.sverit(messages) }
    // The overlay shows only while its flag is set and the set holds items; without consent
    // onToSafe is passed as null.
    if (nabor.overlay && nabor.items.isNotEmpty()) {
        NaborOverlay(
            nabor,
            naborBusy.value,
            onToThisChat = { naborVEtotChat(scope, queue, peer, naborBusy, context, bridge, t, redraw, nabor) },
            onToChat = { naborVDrugoyChat(scope, queue, peer, naborBusy, context, bridge, t, redraw, nabor) },
            onToSafe = if (consentGiven) ({ naborVSeyf(reader, safeIncoming, safeSaved, nabor) }) else null,
            onShareOut = { naborNaruzhu(scope, queue, peer, naborBusy, context, bridge, t, redraw, nabor) },
        )
    }
    // openedPhoto holds "key|id": with key "abc", "abc|p1" opens photo p1, while "abd|p1" belongs
    // to another dialog, so nothing below is drawn.
    val photo = openedPhoto.value?.takeIf { it.startsWith("$key|") }?.substringAfter('|') ?: return
    // While a set action is busy the viewer is not drawn at all.
    if (!naborBusy.value) {
        ProsmotrFoto(
            application.personalSafe(),
            fotoPerepiski(messages, photo),
            photo,
            nabor,
            mozhnoStarshe,
            onStarshe,
            onClose = { otkrytFoto(key, openedPhoto, null) },
            onOutside = { f -> onOutside(f.att.attachmentId, f.att.filename, f.att.mime) },
            onShare = {
                // The viewer closes and the set opens with what was marked.
                otkrytFoto(key, openedPhoto, null)
                nabor.overlay = true
            },
            chitat = { id -> reader(id)() },
        )
    } else {
        // Keyed by the photo, the effect clears openedPhoto once, so the viewer does not come back
        // when the busy flag drops.
        LaunchedEffect(photo) { otkrytFoto(key, openedPhoto, null) }
    }
}

/** "To the safe": the set's files are offered to the safe, which reads each through the core. */
private fun naborVSeyf(
    reader: (ByteArray) -> (suspend () -> uniffi.solsalix_ffi.ParcelReader),
    incomingState: MutableState<SafeIncoming?>,
    savedState: MutableState<Boolean>,
    chata: NaborChata,
) {
    // A snapshot of the items, so later changes to the set do not alter the offer already handed
    // to the safe.
    val items = chata.items.toList()
    // The set is cleared only by this completion, so closing the safe without taking the offer
    // leaves the items in the set.
    incomingState.value = SafeIncoming(items = items.map { item -> SafeIncomingItem(item.name, reader(item.id)) }) {
        incomingState.value = null
        savedState.value = true
        chata.clear()
    }
    // The overlay hides at once while the safe takes over; the items themselves stay until the
    // completion runs.
    chata.overlay = false
}

/**
 * The forward bar while a set waits for its chat ([Nabory.peresylka]); Cancel drops the staged
 * files. The host shows it over every screen.
 */
@Composable
internal fun PeresylkaBar(modifier: Modifier = Modifier) {
    // With no forward waiting, no bar is drawn.
    val p = Nabory.peresylka ?: return
    // Cancel releases the staged files through Vybrannoe.brosit before clearing the forward; p
    // keeps the files reachable after the clear.
    PeresylkaPolosa(false, {
        Vybrannoe.brosit(p.files)
        Nabory.peresylka = null
    }, modifier)
}

/**
 * PRIORITY_SEND: the compose panel over the feed — text, files from the device (copied into
 * files/priority_compose) or the safe, rename, remove, send to the chosen recipients, cancel.
 */
@Composable
internal fun PrioritySendHost(
    state: BridgeAppState,
    bridge: SolsalixBridge,
    queue: CoroutineDispatcher,
    kopiiZhdut: MutableState<Boolean>,
    safeDrafts: ConcurrentHashMap.KeySetView<String, Boolean>,
    send: (BridgeAction) -> Unit,
    redraw: () -> Unit,
) {
    val context = LocalContext.current
    val application = context.applicationContext as SolsalixApplication
    val scope = rememberCoroutineScope()
    // Drives the panel's limit notice; removing a file resets it.
    val limitReached = remember { mutableStateOf(false) }
    val safeTarget = remember { mutableStateOf<SafeTarget?>(null) }
    // An empty result means the picker was cancelled and changes nothing, not even the limit
    // notice.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // More than ten files in all is refused as a whole.
        limitReached.value = state.priorityFiles.size + uris.size > PREDEL_NABORA
        // The refusal comes before any copy, so a refused pick leaves no files in
        // priority_compose.
        if (limitReached.value) return@rememberLauncherForActivityResult
        // Copying runs on the action queue; picks that fail to copy are dropped, nothing is added
        // when none succeed, and the panel redraws either way.
        scope.launch(queue) {
            val dir = File(context.filesDir, "priority_compose")
            // With outDir given, copyPicked writes into files/priority_compose and returns the
            // copy's path with the picked file's display name.
            val files = uris.mapNotNull { uri -> copyPicked(context, uri, dir)?.let { (path, name) -> BridgeOutgoingAttachment(path, name) } }
            if (files.isNotEmpty()) addPriorityFiles(bridge, files)
            withContext(Dispatchers.Main) { redraw() }
        }
    }
    // The empty clickable with no indication takes taps on the backdrop, so the feed below does
    // not receive them while the panel is up.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Removing a file also clears the limit notice, since the count has dropped below where
        // the refusal was made.
        PrioritySendPanel(
            draft = state.priorityDraft,
            files = state.priorityFiles,
            attachLimitReached = limitReached.value,
            onRemoveFile = {
                limitReached.value = false
                send(BridgeAction.RemovePriorityFile(it.toUInt()))
                // The removed file's copy goes once the core has let go of it (same queue, after).
                scope.launch(queue) { SweepPriorityAction(bridge, context, safeDrafts)() }
            },
            onRenameFile = { i, name -> send(BridgeAction.RenamePriorityFile(i.toUInt(), name)) },
            blockedSeconds = state.priorityBlockRemainingSecs,
            onSetDraft = { send(BridgeAction.SetPriorityDraft(it)) },
            onSend = {
                send(BridgeAction.SendPriority)
                markKopiiZhdut(kopiiZhdut)
            },
            onAttach = { launcher.launch(arrayOf("*/*")) },
            onAttachSafe = if (state.consentGiven) ({
                // The file count is passed as a function, so the limit check reads it when the
                // safe delivers its files, not when the button was tapped.
                safeTarget.value = safeIntoPriority(context, safeDrafts, queue, { state.priorityFiles.size }, bridge, redraw)
            }) else null,
            onCancel = { send(BridgeAction.CancelPriorityCompose) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The safe screen stays until it reports closing, which drops the target.
    safeTarget.value?.let { target ->
        SafeScreen(application.personalSafe(), target, null) { safeTarget.value = null }
    }
}

/**
 * The parcel work loop: while the core has attachment work its receiver runs batch after batch;
 * once idle, staged priority files and outgoing copies that nothing refers to are swept.
 */
@Composable
internal fun ParcelWorkEffect(
    bridge: SolsalixBridge,
    kopiiZhdut: MutableState<Boolean>,
    safeDrafts: ConcurrentHashMap.KeySetView<String, Boolean>,
) {
    val context = LocalContext.current
    // Keyed by the bridge: a new bridge restarts the loop, and leaving the composition cancels it.
    LaunchedEffect(bridge) {
        // The loop runs on IO as a whole: its pauses are the wall clock's.
        withContext(Dispatchers.IO) {
            // The same Ref is passed into each batch and overwritten by its result; the loop waits
            // PARCEL_IDLE_MS only after a batch that reported no work, so busy batches follow each
            // other at once.
            val hadWork = Ref.BooleanRef()
            while (isActive) {
                hadWork.element = solsalixAppContentParcelWork(bridge, hadWork, kopiiZhdut, context, safeDrafts)
                if (!hadWork.element) delay(PARCEL_IDLE_MS)
            }
        }
    }
}

/** How often the parcel work loop looks again while there is nothing to move. */
private const val PARCEL_IDLE_MS = 1_000L

/**
 * Sends the composer's files to [peer] as one message (priority or not). Plain files go by path
 * and are held against sweeps until the core has copied them; any other pick is copied first.
 */
internal fun sendPickedFiles(
    bridge: SolsalixBridge,
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    peer: UByte,
    context: Context,
    redraw: () -> Unit,
    picked: List<PickedFile>,
    priority: Boolean,
) {
    // With the bridge's re-entry lock set the send is dropped before anything is held or launched.
    if (bridge.reentryLocked()) return
    // Hold the plain file sources so a sweep cannot free them while the send runs.
    val ownership =
        picked
            .mapNotNull { it.uri.takeIf { uri -> uri.scheme == "file" }?.path }
            .also(Vybrannoe::uderzhat)
    // The plain file paths are held before the coroutine starts, so a sweep running before the
    // copy and dispatch cannot free them; the hold is released at the end.
    scope.launch(dispatcher) {
        val attachments =
            picked.mapNotNull { file ->
                // Plain files go by path; any other pick is copied first.
                val path = file.uri.takeIf { it.scheme == "file" }?.path
                    ?: copyPicked(context, file.uri)?.first
                // Each attachment carries the picked file's display name and view-only flag.
                path?.let { BridgeOutgoingAttachment(it, file.displayName, file.viewOnly) }
            }
        try {
            // An empty list dispatches nothing.
            if (attachments.isNotEmpty()) bridge.dispatch(BridgeAction.SendFiles(peer, attachments, priority))
        } finally {
            // Released in finally, so the held paths are freed whether dispatch returns or throws.
            Vybrannoe.otpustit(ownership)
        }
        withContext(Dispatchers.Main) { redraw() }
    }
}

/** The safe's chosen files go into the composer of the chat [address] (Vybrannoe.izSeyfa). */
internal fun safeIntoChat(context: Context, address: String): SafeTarget =
    SafeTarget(true) { materials ->
        Vybrannoe.izSeyfa(context, address, materials)
    }

/**
 * The safe's chosen files become priority files: each is written into a priority_compose draft
 * (a failed write removes the copies made so far), and a list that would take the priority files
 * past 10 is refused.
 */
internal fun safeIntoPriority(
    context: Context,
    safeDrafts: ConcurrentHashMap.KeySetView<String, Boolean>,
    ioDispatcher: CoroutineDispatcher,
    occupied: () -> Int,
    bridge: SolsalixBridge,
    redraw: () -> Unit,
): SafeTarget =
    SafeTarget(false) { materials ->
        if (materials.size + occupied() > PREDEL_NABORA) throw SafeSelectionFull()
        // The limit check above runs before this folder or any draft is made, so a refused list
        // leaves no files.
        val draftDir = File(context.filesDir, "priority_compose").apply { mkdirs() }
        val drafts = ArrayList<File>()
        try {
            try {
                for (working in materials) {
                    // Each draft path goes into safeDrafts before it is written, so the
                    // priority_compose sweep skips a file that is still being written.
                    val draft = File(draftDir, "safe-${System.nanoTime()}.bin")
                    // The draft is recorded before the write, so a failed write also removes its
                    // own partial file.
                    drafts += draft
                    safeDrafts.add(draft.absolutePath)
                    // Each write runs on Dispatchers.IO; the drafts are written one after another
                    // in the order of materials.
                    withContext(Dispatchers.IO) { writeSafeFile(draft, working) }
                }
            } catch (failure: Exception) {
                // A failed write drops every copy made so far.
                drafts.forEach(Vybrannoe::steret)
                // Rethrown after the cleanup, so the failure reaches whoever ran the target.
                throw failure
            }
            // drafts and materials have the same length once every write succeeded, so zip pairs
            // each draft with the name of the file it came from.
            val attachments = drafts.zip(materials) { draft, working ->
                BridgeOutgoingAttachment(draft.absolutePath, working.name)
            }
            // Added on the dispatcher the caller passed, which PrioritySendHost sets to its action
            // queue.
            withContext(ioDispatcher) { addPriorityFiles(bridge, attachments) }
        } finally {
            // The drafts no longer need protection from the priority_compose sweep.
            drafts.forEach { safeDrafts.remove(it.absolutePath) }
        }
        // Reached only when every write and the add succeeded; a failure skips the redraw after
        // finally has run.
        withContext(Dispatchers.Main) { redraw() }
    }

/** Копирует выбранный системным пикером файл в кэш `outgoing/` и возвращает (путь, имя). */
internal fun copyPicked(
    context: Context,
    uri: Uri,
    outDir: File = File(context.cacheDir, "outgoing")
): Pair<String, String>? = try {
    // Falls back to "file" when the query returns no cursor, has no DISPLAY_NAME column, or has no
    // rows.
    val name = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (col >= 0 && cursor.moveToFirst()) cursor.getString(col) else null
    } ?: "file"
    outDir.mkdirs()
    // File(name).name keeps only the last path segment, so "a/b.txt" becomes "b.txt"; an empty
    // result becomes "file".
    val baseName = File(name).name.ifEmpty { "file" }
    // The nanoTime prefix separates two picks with the same name that are copied into the same
    // folder.
    val dest = File(outDir, System.nanoTime().toString() + "_" + baseName)
    // When the resolver gives no stream, the function returns null before the destination is
    // opened, so no file is made.
    context.contentResolver.openInputStream(uri)?.use { input ->
        dest.outputStream().use { out -> input.copyTo(out) }
    } ?: return null
    // The returned name is the full display name, not the trimmed baseName used in the file name.
    dest.absolutePath to name
} catch (e: Exception) {
    // Any exception during query or copy gives null, which the callers treat as a pick that could
    // not be copied.
    null
}
