package com.solsalix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solsalix.SolsalixApplication
import com.solsalix.safe.SafeIncoming
import com.solsalix.safe.SafeIncomingItem
import com.solsalix.safe.SafeTarget
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.Nabory
import com.solsalix.ui.screens.NaborOverlay
import com.solsalix.ui.screens.ProsmotrFoto
import com.solsalix.ui.screens.fotoPerepiski
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlin.ULong
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeDialogMessage
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

// Offers the chat's selected items for saving into the personal safe of the open dialog.
private fun solsalixAppContentNaborVSeyf(
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    appState: MutableState<BridgeAppState>,
    targetState: MutableState<SafeTarget?>,
    incomingState: MutableState<SafeIncoming?>,
    doneState: MutableState<Boolean>,
    chata: NaborChata,
) {
    // Both dialog keys are required. If either is missing, nothing changes: the selection, overlay
    // and safe state stay as they were.
    val contextKey = appState.value.dialogComposeKey ?: return
    val peerSlot = appState.value.dialogPeerSlot ?: return
    val addressave = contextKey
    val slot = peerSlot
    // toList takes a copy, so the chat.clear() in the completion callback cannot empty the list
    // the safe items were built from.
    val items = chata.items.toList()
    // Clears any pending safe target before the incoming offer is published, so the two are not
    // set at once.
    targetState.value = null
    // Each item's save runs saveAttachment on the given dispatcher. It uses the compose key and
    // peer slot captured here, not whatever dialog is open when the save runs.
    val incoming = SafeIncoming(items = items.map { item ->
        SafeIncomingItem(
            name = item.name,
            save = {
                withContext(dispatcher) { bridge.saveAttachment(item.calculId, addressave, slot) }
            },
        )
    },) {
        // Completion drops the offer and empties the chat's selection together.
        incomingState.value = null
        chata.clear()
    }
    incomingState.value = incoming
    // Hides the overlay and raises the done flag only after the offer is in place.
    chata.overlay = false
    doneState.value = true
}

// Draws the selection overlay and the photo viewer of the open chat.
@Composable
private fun solsalixAppContentNaborPoverh(
    context: Context,
    scope: CoroutineScope,
    dispatcher: ExecutorCoroutineDispatcher,
    bridge: SolsalixBridge,
    nabory: Nabory,
    chata: NaborChata?,
    appState: MutableState<BridgeAppState>,
    overlayOpen: MutableState<Boolean>,
    chatIdState: MutableState<ULong>,
    messageIdState: MutableState<ULong>,
    participantsState: MutableState<List<ParticipantView>>,
    busyState: MutableState<Boolean>,
    targetState: MutableState<SafeTarget?>,
    incomingState: MutableState<SafeIncoming?>,
    doneState: MutableState<Boolean>,
    messages: List<BridgeDialogMessage>,
    textMapper: (String) -> String,
    consentRequired: Boolean,
    photoKey: String?,
    openedPhotoState: MutableState<String?>,
    personalSafe: SolsalixApplication,
    unreadNonSystemMessages: Int,
    onDismissRequest: () -> Unit,
    selectionFingerprints: Map<String, Uri>,
    selectingItems: MutableState<Set<String>>,
) {
    // Without a chat selection nothing is drawn here, including the photo viewer.
    val currentChata = chata ?: return
    // Re-syncs the selection each time the message list changes, because the effect is keyed by
    // messages.
    LaunchedEffect(messages) {
        currentChata.sverit(messages)
    }
    // The overlay needs both the overlay flag and at least one selected item.
    if (currentChata.overlay && currentChata.items.isNotEmpty()) {
        NaborOverlay(
            chata = currentChata,
            visible = overlayOpen.value,
            onOpenThis = remember(scope, dispatcher, context, bridge, textMapper, currentChata) {
                {
                    solsalixAppContentNaborVEtotChat(
                        scope = scope,
                        dispatcher = dispatcher,
                        overlayOpen = overlayOpen,
                        appState = appState,
                        context = context,
                        bridge = bridge,
                        textMapper = textMapper,
                        chatIdState = chatIdState,
                        messageIdState = messageIdState,
                        participantsState = participantsState,
                        busyState = busyState,
                        chata = currentChata,
                    )
                }
            },
            onOpenAnother = {
                solsalixAppContentNaborVDrugoyChat(
                    scope = scope,
                    dispatcher = dispatcher,
                    overlayOpen = overlayOpen,
                    appState = appState,
                    context = context,
                    bridge = bridge,
                    textMapper = textMapper,
                    nabory = nabory,
                    chatIdState = chatIdState,
                    messageIdState = messageIdState,
                    participantsState = participantsState,
                    busyState = busyState,
                    chata = currentChata,
                )
            },
            onSeif = if (consentRequired && appState.value.consentGiven) {
                remember(dispatcher, bridge, currentChata) {
                    {
                        solsalixAppContentNaborVSeyf(
                            dispatcher = dispatcher,
                            bridge = bridge,
                            appState = appState,
                            targetState = targetState,
                            incomingState = incomingState,
                            doneState = doneState,
                            chata = currentChata,
                        )
                    }
                }
            } else {
                // The safe action is offered only when consent is required and has already been
                // given. Otherwise it is null.
                null
            },
            onOutside = remember(scope, dispatcher, context, bridge, textMapper, currentChata) {
                {
                    solsalixAppContentNaborNaruzhu(
                        scope = scope,
                        dispatcher = dispatcher,
                        overlayOpen = overlayOpen,
                        appState = appState,
                        context = context,
                        bridge = bridge,
                        textMapper = textMapper,
                        chatIdState = chatIdState,
                        messageIdState = messageIdState,
                        participantsState = participantsState,
                        busyState = busyState,
                        chata = currentChata,
                    )
                }
            },
        )
    }
    // The photo viewer exists only while a photo key is set.
    photoKey?.let { fingerprint ->
        val composeKey = appState.value.dialogComposeKey
        // This local holds dialogPeerSlot despite its name.
        val addressave = appState.value.dialogPeerSlot
        val photos = messages.fotoPerepiski(fingerprint)
        // The viewer needs both dialog keys and no busy operation. Otherwise the photo is closed
        // below.
        if (composeKey != null && addressave != null && !busyState.value) {
            ProsmotrFoto(
                externalSafe = personalSafe.personalSafe(),
                photos = photos,
                startKey = fingerprint,
                chata = currentChata,
                hasUnread = unreadNonSystemMessages > 0,
                onDismissRequest = onDismissRequest,
                onOpenChat = remember(openedPhotoState) { { solsalixAppContentOtkrytFoto(appState, openedPhotoState, null) } },
                onSelectChanged = remember(context, selectionFingerprints, scope, dispatcher, bridge, textMapper) {
                    { fp: String ->
                        solsalixAppContentProsmotrFotoAction(
                            selectionFingerprints = selectionFingerprints,
                            context = context,
                            scope = scope,
                            dispatcher = dispatcher,
                            bridge = bridge,
                            appState = appState,
                            selectingItems = selectingItems,
                            fingerprint = fp,
                            textMapper = textMapper,
                            chatIdState = chatIdState,
                            messageIdState = messageIdState,
                            participantsState = participantsState,
                            busyState = busyState,
                        )
                    }
                },
                onOpenProCryptoMessenger = remember(openedPhotoState, currentChata) {
                    {
                        solsalixAppContentProsmotrFotoNabor(
                            currentChata,
                            appState,
                            openedPhotoState,
                        )
                    }
                },
                openOriginal = remember(dispatcher, bridge, composeKey, addressave) {
                    { key: ByteArray ->
                        withContext(dispatcher) {
                            // composeKey goes in as addressave, and the local addressave, which
                            // holds the peer slot, goes in as peerSlot.
                            solsalixAppContentNaborPoverhPhotoLoad(
                                bridge = bridge,
                                addressave = composeKey,
                                peerSlot = addressave,
                                key = key,
                            )
                        }
                    }
                },
            )
        } else {
            // Keyed by fingerprint, so the close runs once per photo key rather than on every
            // recomposition.
            LaunchedEffect(fingerprint) { solsalixAppContentOtkrytFoto(appState, openedPhotoState, null) }
        }
    }
}
