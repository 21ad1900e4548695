package com.solsalix.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.solsalix.BrandStore
import com.solsalix.SolsalixApplication
import com.solsalix.notifications.SolsalixMessageService
import com.solsalix.safe.SafeIncoming
import com.solsalix.safe.SafeTarget
import com.solsalix.safe.SafeViewOnlyRequest
import com.solsalix.ui.screens.BubbleSize
import com.solsalix.ui.screens.CallPresentationRequirement
import com.solsalix.ui.screens.Nabory
import com.solsalix.ui.screens.Peresylka
import com.solsalix.ui.screens.Vybrannoe
import com.solsalix.ui.screens.callPresentationRequirement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeOverlay
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

private fun isAppReady(state: MutableState<Boolean>) = state.value

private fun setAppReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentSafeIncoming(state: MutableState<SafeIncoming?>) = state.value

private fun currentSafeViewOnlyRequest(state: MutableState<SafeViewOnlyRequest?>) = state.value

private fun currentSafeTarget(state: MutableState<SafeTarget?>) = state.value

private fun currentText(state: MutableState<String>) = state.value

fun currentPeresylka(nabory: Nabory): Peresylka = nabory.peresylka

fun setPeresylka(nabory: Nabory, value: Peresylka) {
    nabory.peresylka = value
}

private fun isAuthorized(state: MutableState<Boolean>) = state.value

fun setAuthorized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentCallRequirement(state: MutableState<CallPresentationRequirement>) =
    state.value

private fun currentPendingList(state: MutableState<ArrayList<String>>) = state.value

private fun isSyncing(state: MutableState<Boolean>) = state.value

private fun setSyncing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPendingSync(state: MutableState<Boolean>) = state.value

private fun setPendingSync(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFirstLaunch(state: MutableState<Boolean>) = state.value

private fun setFirstLaunch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentAppState(state: MutableState<BridgeAppState>) = state.value

private fun currentParticipants(state: MutableState<List<ParticipantView>>) = state.value

private fun currentBitmaps(state: MutableState<Map<Int, ImageBitmap>>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLocked(state: MutableState<Boolean>) = state.value

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentDialogRevision(state: MutableState<ULong>) = state.value

private fun setDialogRevision(state: MutableState<ULong>, value: ULong) {
    state.value = value
}

private fun currentCount(state: MutableState<Long>) = state.value

private fun setCount(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun currentComposeRevision(state: MutableState<ULong?>) = state.value

private fun syncCompose(
    bridge: SolsalixBridge,
    context: Context,
    composeRevision: MutableState<ULong?>,
    state: BridgeAppState,
) {
    // While the bridge holds its reentry lock nothing is reconciled; a later refresh retries,
    // because the stored revision stays unchanged.
    if (bridge.reentryLocked()) return
    // A revision of zero means there are no compose keys to sync, so it is skipped.
    val revision = state.composeKeysRevision.takeIf { it != 0uL } ?: return
    // Reconcile runs at most once per revision.
    if (currentComposeRevision(composeRevision) == revision) return

    // This snapshot is taken before attach; protect gets a lambda that reads the paths afresh.
    val outgoing = bridge.outgoingSourcePaths().toSet()
    Vybrannoe.attach(context)
    Vybrannoe.protect { bridge.outgoingSourcePaths().toSet() }
    val compose = bridge.liveDialogComposeKeys().toSet()
    BubbleSize.reconcile(context, compose)
    // The revision is recorded only when reconcile reports success, so a failed pass is repeated
    // on the next refresh with the same revision.
    if (Vybrannoe.reconcile(compose, outgoing)) {
        setComposeRevision(composeRevision, state.composeKeysRevision)
    }
}

fun refresh(
    bridge: SolsalixBridge,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong?>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    setDialogRevision(dialogRevision, bridge.openDialogRevision())
    val state = bridge.appState()
    // Compose keys are synced from the freshly read state before that state is published to the
    // UI.
    syncCompose(bridge, context, composeRevision, state)
    // Keep the previous slots array when its contents are unchanged.
    setAppState(
        appState,
        if (state.prioritySelectedSlots.contentEquals(currentAppState(appState).prioritySelectedSlots)) {
            // BridgeAppState is copied as a data class whose array field compares by reference, so
            // reusing the old array keeps equal states equal.
            state.copy(prioritySelectedSlots = currentAppState(appState).prioritySelectedSlots)
        } else {
            state
        },
    )
    setParticipants(participants, bridge.participantsOfActiveEntity())
    // The busy flag mirrors the bridge lock as it stands after the refresh, not before.
    setBusy(reentryLocked, bridge.reentryLocked())
}

/**
 * Each byte becomes two lowercase hex digits, negatives included; for example bytes 0x0a and -1
 * give "0aff". An empty array gives "".
 */
fun idHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

fun enterHome(bridge: SolsalixBridge) {
    // Any open overlay is closed first, so MenuHome is dispatched with no overlay showing.
    if (bridge.appState().overlay != BridgeOverlay.NONE) bridge.dispatch(BridgeAction.CloseOverlay)
    bridge.dispatch(BridgeAction.MenuHome)
}

private fun act(
    bridge: SolsalixBridge,
    uiScope: CoroutineScope,
    application: SolsalixApplication,
    actionDispatcher: ExecutorCoroutineDispatcher,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong?>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    action: BridgeAction,
) {
    // Actions arriving while the bridge is locked are dropped, not queued.
    if (bridge.reentryLocked()) return
    // Membership is checked on the action's runtime class, so each exit action kind must be listed
    // there.
    if (action::class in EXIT_ACTIONS) {
        // Exit actions run on the application's own dispatcher.
        uiScope.launch(application.exitActionDispatcher) {
            bridge.dispatch(action)
            // The dispatch runs off the main thread, but refresh writes Compose state, so it
            // switches back to Main.
            withContext(Dispatchers.Main) {
                refresh(
                    bridge,
                    dialogRevision,
                    context,
                    composeRevision,
                    appState,
                    participants,
                    reentryLocked,
                )
            }
        }
    } else {
        uiScope.launch(actionDispatcher) {
            bridge.dispatch(action)
            withContext(Dispatchers.Main) {
                refresh(
                    bridge,
                    dialogRevision,
                    context,
                    composeRevision,
                    appState,
                    participants,
                    reentryLocked,
                )
            }
        }
    }
}

private fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    bridge: SolsalixBridge,
    context: Context,
    firstLaunch: MutableState<Boolean>,
    pendingSync: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    pending: MutableState<ArrayList<String>>,
    dialogRevision: MutableState<ULong>,
    composeRevision: MutableState<ULong?>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
    callRequirement: MutableState<CallPresentationRequirement>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                // The pending list is cleared only after a real stop, and only when no sync is
                // pending or running.
                if (isFirstLaunch(firstLaunch) && !isPendingSync(pendingSync) && !isSyncing(syncing)) {
                    setPendingList(pending, arrayListOf())
                }
                // The mark is cleared on every start, so the clearing above happens once per stop.
                setFirstLaunch(firstLaunch, false)
                // The message service is started only after consent has been given.
                if (bridge.appState().consentGiven) SolsalixMessageService.start(context)
            }

            Lifecycle.Event.ON_RESUME -> {
                refresh(
                    bridge,
                    dialogRevision,
                    context,
                    composeRevision,
                    appState,
                    participants,
                    reentryLocked,
                )
                setCallRequirement(callRequirement, callPresentationRequirement(context))
                // The pending-sync flag is cleared only after the refresh and the requirement
                // check have run.
                setPendingSync(pendingSync, false)
            }

            Lifecycle.Event.ON_STOP -> {
                // A stop caused by a configuration change does not set the mark.
                if ((context as? android.app.Activity)?.isChangingConfigurations != true) {
                    setFirstLaunch(firstLaunch, true)
                }
            }

            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops events from writing state that has left composition.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun DisposableEffectScope.bindLogoPasswordEffect(
    store: BrandStore,
    bridge: SolsalixBridge,
    uiScope: CoroutineScope,
    application: SolsalixApplication,
    actionDispatcher: ExecutorCoroutineDispatcher,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong?>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
): DisposableEffectResult {
    store.priPokupke = { counter, platform, secret ->
        act(
            bridge,
            uiScope,
            application,
            actionDispatcher,
            dialogRevision,
            context,
            composeRevision,
            appState,
            participants,
            reentryLocked,
            BridgeAction.AcceptLogoPassword(
                counter,
                platform,
                (secret.coerceIn(0L, UInt.MAX_VALUE.toLong())).toUInt(),
            ),
        )
    }
    // The callback captures this composition's state, so it is cleared when the effect is
    // disposed.
    return onDispose { store.priPokupke = null }
}

private fun isMenuOpen(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDrawerOpen(state: MutableState<Boolean>) = state.value

private fun setDrawerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPanelVisible(state: MutableState<Boolean>) = state.value

fun setPanelVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun isDialogShown(state: MutableState<Boolean>) = state.value

fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun DisposableEffectScope.observeStartEvent(
    owner: LifecycleOwner,
    panelVisible: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) setPanelVisible(panelVisible, false)
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}
