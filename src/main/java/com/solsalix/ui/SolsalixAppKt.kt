/*
 * Hosts the app's Compose UI on top of the core bridge. SolsalixAppContent keeps the core's app
 * state, participants, dialog and compose revisions and lock flag in remembered MutableStates, and
 * draws the screen, overlay, menu drawer and app-local layers they select. A tap becomes a
 * BridgeAction that act dispatches on a background queue, after which refresh re-reads all of that
 * state from the bridge on the main thread. Lifecycle observers and polling loops for core
 * changes, the connection and avatar revisions feed the same refresh path. While the re-entry lock
 * holds, only the lock screen is composed, and its taps go through reentryTap.
 */
package com.solsalix.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.solsalix.BrandStore
import com.solsalix.SolsalixApplication
import com.solsalix.call.CallOverlay
import com.solsalix.notifications.SolsalixMessageService
import com.solsalix.safe.SafeIncoming
import com.solsalix.safe.SafeTarget
import com.solsalix.safe.SafeViewOnlyRequest
import com.solsalix.kommerciya.Pokupki
import com.solsalix.safe.SafeKeyWipe
import com.solsalix.safe.SafeScreen
import com.solsalix.ui.components.MenuDrawer
import com.solsalix.ui.components.setBrandTaskIcon
import com.solsalix.ui.overlays.BrandOverlay
import com.solsalix.ui.overlays.PurchasesOverlay
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import com.solsalix.ui.components.OverlayDialog
import com.solsalix.ui.components.OverlayType
import com.solsalix.ui.components.EntityRemovalConfirmOverlay
import com.solsalix.ui.components.removalConfirmation
import com.solsalix.ui.overlays.EntityListOverlay
import com.solsalix.ui.overlays.InviteCodeOverlay
import com.solsalix.ui.overlays.PersonalMuteOverlay
import com.solsalix.ui.screens.CreateGroupScreen
import com.solsalix.ui.screens.GroupFeedMember
import com.solsalix.ui.screens.GroupFeedOwner
import com.solsalix.ui.screens.JoinMode
import com.solsalix.ui.screens.JoinScreen
import com.solsalix.ui.overlays.NoNetworkOverlay
import com.solsalix.ui.overlays.OwnerRestrictionOverlay
import com.solsalix.ui.overlays.PriorityMonitorOverlay
import com.solsalix.ui.overlays.SelfAvatarEditOverlay
import com.solsalix.ui.overlays.SelfProfileEditOverlay
import com.solsalix.ui.screens.BubbleSize
import com.solsalix.ui.screens.CallPresentationRequirement
import com.solsalix.ui.screens.Nabory
import com.solsalix.ui.screens.Peresylka
import com.solsalix.ui.screens.MainScreen
import com.solsalix.ui.screens.MemberParticipant
import com.solsalix.ui.screens.ReentryScreen
import com.solsalix.ui.screens.SettingsScreen
import com.solsalix.ui.screens.Vybrannoe
import com.solsalix.ui.screens.callPresentationRequirement
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeAvatarRevision
import uniffi.solsalix_ffi.BridgeEntityList
import uniffi.solsalix_ffi.SelfSlotZone
import uniffi.solsalix_ffi.BridgeError
import uniffi.solsalix_ffi.BridgeOverlay
import uniffi.solsalix_ffi.BridgeScreen
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

/**
 * Each of these get/set helpers only reads or writes one MutableState's value, so a read made
 * during composition still subscribes the caller to that state, as a direct read would.
 */
private fun isAppReady(state: MutableState<Boolean>) = state.value

private fun setAppReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentSafeIncoming(state: MutableState<SafeIncoming?>) = state.value

private fun currentSafeViewOnlyRequest(state: MutableState<SafeViewOnlyRequest?>) = state.value

private fun currentSafeTarget(state: MutableState<SafeTarget?>) = state.value

private fun currentText(state: MutableState<String>) = state.value

/**
 * Reads and writes the peresylka property of the given Nabory instance directly, without a
 * MutableState wrapper.
 */
internal fun currentPeresylka(nabory: Nabory): Peresylka? = nabory.peresylka

internal fun setPeresylka(nabory: Nabory, value: Peresylka?) {
    nabory.peresylka = value
}

private fun isAuthorized(state: MutableState<Boolean>) = state.value

fun setAuthorized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentCallRequirement(state: MutableState<CallPresentationRequirement?>) =
    state.value

private fun setCallRequirement(
    state: MutableState<CallPresentationRequirement?>,
    value: CallPresentationRequirement?,
) {
    state.value = value
}

private fun currentPendingList(state: MutableState<ArrayList<String>>) = state.value

private fun setPendingList(state: MutableState<ArrayList<String>>, value: ArrayList<String>) {
    state.value = value
}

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

private fun setAppState(state: MutableState<BridgeAppState>, value: BridgeAppState) {
    state.value = value
}

private fun currentParticipants(state: MutableState<List<ParticipantView>>) = state.value

private fun setParticipants(state: MutableState<List<ParticipantView>>, value: List<ParticipantView>) {
    state.value = value
}

private fun currentBitmaps(state: MutableState<Map<Int, ImageBitmap>>) = state.value

private fun isBusy(state: MutableState<Boolean>) = state.value

/**
 * refresh also uses this setter to write the core's re-entry lock flag into reentryLocked.
 */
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

private fun setComposeRevision(state: MutableState<ULong?>, value: ULong?) {
    state.value = value
}

/**
 * Brings the compose keys in line with the core's state. It bails out while the re-entry lock
 * holds, when the core reports revision 0, or when that revision was already applied. The revision
 * is stored only when Vybrannoe.reconcile returns true, so a reconcile that returns false is tried
 * again on the next refresh with the same revision.
 */
private fun syncCompose(
    bridge: SolsalixBridge,
    context: Context,
    composeRevision: MutableState<ULong?>,
    state: BridgeAppState,
) {
    if (bridge.reentryLocked()) return
    val revision = state.composeKeysRevision.takeIf { it != 0uL } ?: return
    if (currentComposeRevision(composeRevision) == revision) return

    // The outgoing set is captured once for the reconcile below. Vybrannoe is attached to the
    // context first and is then given a lambda that reads the outgoing source paths again whenever
    // it is called.
    val outgoing = bridge.outgoingSourcePaths().toSet()
    Vybrannoe.attach(context)
    Vybrannoe.protect { bridge.outgoingSourcePaths().toSet() }
    val compose = bridge.liveDialogComposeKeys().toSet()
    // BubbleSize and Vybrannoe are both reconciled against the same snapshot of the live dialog
    // compose keys.
    BubbleSize.reconcile(context, compose)
    if (Vybrannoe.reconcile(compose, outgoing)) {
        setComposeRevision(composeRevision, state.composeKeysRevision)
    }
}

/**
 * Re-reads everything the host draws from the bridge: the open dialog revision, the app state
 * (after syncing compose keys against it), the active entity's participants and the lock flag.
 * act, reentryTap, the lifecycle observer and the polling loops all call it on the main thread,
 * because it writes Compose state.
 */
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
    syncCompose(bridge, context, composeRevision, state)
    // Keep the previous slots array when its contents are unchanged.
    setAppState(
        appState,
        if (state.prioritySelectedSlots.contentEquals(currentAppState(appState).prioritySelectedSlots)) {
            // The data-class copy compares array fields by reference, so reusing the old array
            // lets the new state equal the old one when nothing else changed. mutableStateOf's
            // default structural policy then skips recomposition. A fresh array with the same
            // bytes would look like a change on every refresh.
            state.copy(prioritySelectedSlots = currentAppState(appState).prioritySelectedSlots)
        } else {
            state
        },
    )
    setParticipants(participants, bridge.participantsOfActiveEntity())
    setBusy(reentryLocked, bridge.reentryLocked())
}

/**
 * Formats each byte as two lowercase hex digits, reading negative bytes as unsigned. For example,
 * bytes 0x0a and -1 give "0aff", and an empty array gives an empty string.
 */
fun idHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * Maps the bridge's participant rows onto the member list shown by the screens.
 */
private fun toMember(list: List<ParticipantView>): List<MemberParticipant> =
    list.map { view ->
        MemberParticipant(
            view.slotIndex.toInt(),
            view.displayName,
            view.isOccupied,
            view.isSelf,
            view.noteAvailable,
            view.unreadCount.toInt(),
            view.priorityUnacked.toInt(),
            view.priorityAcked.toInt(),
        )
    }

/**
 * Reads the overlay from the bridge at call time and closes it first when one is open, so MenuHome
 * is dispatched with no overlay left on top.
 */
fun enterHome(bridge: SolsalixBridge) {
    if (bridge.appState().overlay != BridgeOverlay.NONE) bridge.dispatch(BridgeAction.CloseOverlay)
    bridge.dispatch(BridgeAction.MenuHome)
}

/**
 * Runs one action off the main thread and then redraws on Main. Actions are dropped while the
 * re-entry lock holds. Actions whose class is in EXIT_ACTIONS go to the application's
 * exitActionDispatcher, and all others go to the host's single-thread actionDispatcher. Actions
 * sent through this path therefore run one at a time, in the order they were sent.
 */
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
    // This check reads the bridge directly rather than the reentryLocked state, so it sees a lock
    // the core set since the last refresh.
    if (bridge.reentryLocked()) return
    if (action::class in EXIT_ACTIONS) {
        // Exit actions run on the application's own dispatcher.
        uiScope.launch(application.exitActionDispatcher) {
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
    } else {
        // Only the dispatcher differs from the exit branch. The dispatch, then the switch to Main
        // and the refresh, follow the same order.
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

/**
 * Registers one observer on the owner's lifecycle and removes it when the effect is disposed. It
 * drives the host's reactions to the app being started, resumed and stopped.
 */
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
    callRequirement: MutableState<CallPresentationRequirement?>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                // firstLaunch is true only after a real stop (set below), so the pending list is
                // cleared on a return from the background. It is not cleared on the first start
                // after composition, nor while a sync is pending or running.
                if (isFirstLaunch(firstLaunch) && !isPendingSync(pendingSync) && !isSyncing(syncing)) {
                    setPendingList(pending, arrayListOf())
                }
                setFirstLaunch(firstLaunch, false)
                // Consent is read from the bridge rather than the remembered state, so a start
                // sees the core's current value.
                if (bridge.appState().consentGiven) SolsalixMessageService.start(context)
            }

            Lifecycle.Event.ON_RESUME -> {
                // Every resume redraws from the core, recomputes the call presentation requirement
                // from the context and clears the pending-sync mark.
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
                setPendingSync(pendingSync, false)
            }

            Lifecycle.Event.ON_STOP -> {
                // A stop caused by a configuration change does not set the mark.
                if ((context as? android.app.Activity)?.isChangingConfigurations != true) {
                    setFirstLaunch(firstLaunch, true)
                    // Leaving the app arms the re-entry lock; the core locks only when a scenario
                    // is configured and enabled.
                    bridge.reentryLockSession()
                }
            }

            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Installs the store's priPokupke callback for as long as the host is composed, and clears it on
 * dispose so the store stops calling into a disposed host. Each call becomes an AcceptLogoPassword
 * action sent through act.
 */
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
    // The secret is clamped into the UInt range before conversion. For example, -5 becomes 0u, and
    // 5_000_000_000 becomes 4294967295u.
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

/**
 * Hides the panel on every ON_START of the owner's lifecycle, until the effect is disposed and the
 * observer is removed.
 */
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

/**
 * Feeds one tap of the lock screen to the core: field [slot] (1..100) or null for a tap beside the
 * fields. Once the lock lets go, the app enters home and redraws; otherwise the lock stays.
 */
internal suspend fun reentryTap(
    bridge: SolsalixBridge,
    slot: UByte?,
    reentryLocked: MutableState<Boolean>,
    dialogRevision: MutableState<ULong>,
    context: Context,
    composeRevision: MutableState<ULong?>,
    appState: MutableState<BridgeAppState>,
    participants: MutableState<List<ParticipantView>>,
) {
    // Returns whether the lock still holds after this tap.
    val still = bridge.reentryTap(slot)
    // enterHome runs on the caller's dispatcher before the switch to Main, so the refresh below
    // already reads the home state from the core.
    if (!still) enterHome(bridge)
    // The bridge work runs on the caller's dispatcher; Compose state is written on Main, the lock
    // first, so the refresh already sees it released.
    withContext(Dispatchers.Main) {
        reentryLocked.value = still
        if (!still) {
            refresh(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked)
        }
    }
}

/** How often the active group's avatar revisions are compared. */
private const val AVATAR_POLL_MS = 1_000L

/** How often the connection is polled while the app is in front. */
private const val CONNECTION_PROBE_MS = 2_000L

/**
 * The app's host: it holds the core's state, runs the host effects and draws the screen of
 * `appState.screen`, the overlay of `appState.overlay`, the menu drawer and the lock screen.
 */
@Composable
fun SolsalixAppContent(setLocale: (String) -> Unit) {
    // The host's context must belong to a SolsalixApplication, otherwise the cast below throws.
    val context = LocalContext.current
    val application = context.applicationContext as SolsalixApplication
    val bridge = application.bridge
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiScope = rememberCoroutineScope()
    // One queue for the screens' actions and one for the feed window; both close with the host.
    val actionDispatcher = remember { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }
    // The feed window's queue is handed to ChatHost, separately from the actions' queue.
    val lentaDispatcher = remember { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }
    DisposableEffect(Unit) { ExecutorQueuesCloser(actionDispatcher, lentaDispatcher) }

    // The core's state is read synchronously on first composition, so the first frame is drawn
    // from real data before any refresh runs.
    val appState = remember { mutableStateOf(bridge.appState()) }
    val participants = remember { mutableStateOf(bridge.participantsOfActiveEntity()) }
    val dialogRevision = remember { mutableStateOf(bridge.openDialogRevision()) }
    val composeRevision = remember { mutableStateOf<ULong?>(null) }
    val reentryLocked = remember { mutableStateOf(bridge.reentryLocked()) }
    // This starts false, so the first ON_START after composition does not clear the pending list.
    // Only a stop that is not a configuration change sets it.
    val firstLaunch = remember { mutableStateOf(false) }
    val pendingSync = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf(arrayListOf<String>()) }
    val callRequirement = remember { mutableStateOf<CallPresentationRequirement?>(null) }
    val brand = application.brandStore.brand.collectAsState()
    // Which key the menu's "?" explains: "delete_key", "delete_safe_key" or none.
    val keyInfo = remember { mutableStateOf<String?>(null) }
    // The app-local layers above the core's screens: the brand logo, the purchases and the update.
    val brandOpen = remember { mutableStateOf(false) }
    val purchasesOpen = remember { mutableStateOf(false) }
    val safeOpen = remember { mutableStateOf(false) }
    // Whether the purchases entry is offered is kept through Pokupki and toggled from Settings.
    val showPurchases = remember { mutableStateOf(Pokupki.shown(context)) }
    val readyUpdate = application.updateSlot.readyUpdates.collectAsState()
    val updateApplying = remember { mutableStateOf(false) }
    val updateHidden = remember { mutableStateOf(false) }
    // The safe key's wipe: 0 idle, 1 running, 2 done; a failure leaves its message key.
    val safeKeyStage = remember { mutableStateOf(0) }
    val safeKeyError = remember { mutableStateOf<String?>(null) }
    val t = rememberT()
    // The effect is keyed on the message key. It shows the toast, then resets the error and sets
    // the stage back to 0, which lets the delete-safe-key row start another wipe. Clearing the
    // error removes the effect, so the same key failing again launches a new one.
    safeKeyError.value?.let { key ->
        LaunchedEffect(key) {
            withContext(Dispatchers.Main) { Toast.makeText(context, t(key), Toast.LENGTH_LONG).show() }
            safeKeyError.value = null
            safeKeyStage.value = 0
        }
    }

    // send and redraw are remembered per bridge, so the lambdas handed to the screens keep the
    // same identity across recompositions while capturing the remembered states.
    val send: (BridgeAction) -> Unit = remember(bridge) {
        { action ->
            act(
                bridge, uiScope, application, actionDispatcher, dialogRevision, context,
                composeRevision, appState, participants, reentryLocked, action,
            )
        }
    }
    val redraw = remember(bridge) {
        { refresh(bridge, dialogRevision, context, composeRevision, appState, participants, reentryLocked) }
    }

    // Keyed on the owner and the bridge, so a new owner or bridge removes the old observer and
    // registers a new one.
    DisposableEffect(lifecycleOwner, bridge) {
        lifecycleEffect(
            lifecycleOwner, bridge, context, firstLaunch, pendingSync, syncing, pending,
            dialogRevision, composeRevision, appState, participants, reentryLocked, callRequirement,
        )
    }
    // Rebinding on a new store or bridge disposes the previous binding first, which clears the old
    // callback.
    DisposableEffect(application.brandStore, bridge) {
        bindLogoPasswordEffect(
            application.brandStore, bridge, uiScope, application, actionDispatcher, dialogRevision,
            context, composeRevision, appState, participants, reentryLocked,
        )
    }
    // What the core changes by itself (arrivals, the connection, timers) shows without a tap.
    LaunchedEffect(bridge) {
        // seen starts at 0 and is handed to solsalixAppContentNow. The loop has no delay of its
        // own, so its pace is set by that call. A redraw happens only when the returned value
        // differs from the last one seen.
        val seen = Ref.LongRef()
        while (isActive) {
            val now = withContext(Dispatchers.IO) { solsalixAppContentNow(bridge, seen) }
            if (now.toLong() != seen.element) {
                seen.element = now.toLong()
                redraw()
            }
        }
    }
    // While the app is in front the connection is polled; a change redraws.
    ResumedEffect(bridge) {
        // A fresh probe is created each time the effect starts. It is checked on IO every
        // CONNECTION_PROBE_MS (2 s), and a true result redraws.
        val probe = ConnectionChangedProbe(bridge)
        while (isActive) {
            if (withContext(Dispatchers.IO) { probe() }) redraw()
            delay(CONNECTION_PROBE_MS)
        }
    }
    // Attachments move while the app is open; staged copies nothing refers to any more are swept.
    val kopiiZhdut = remember { mutableStateOf(false) }
    // The same concurrent set is handed to ParcelWorkEffect and to PrioritySendHost, so it can be
    // touched from their coroutines on different threads.
    val safeDrafts = remember { java.util.concurrent.ConcurrentHashMap.newKeySet<String>() }
    ParcelWorkEffect(bridge, kopiiZhdut, safeDrafts)
    // The message service and the update checks run once consent is given (also right after the
    // box is ticked).
    val consentGiven = appState.value.consentGiven
    // Keyed on the consent flag, so the block runs again whenever consent flips, and acts only
    // when it is true. The locale lambda falls back to an empty string if the bridge call throws.
    LaunchedEffect(consentGiven) {
        if (consentGiven) {
            SolsalixMessageService.start(context)
            application.updateSlot.start { runCatching { bridge.i18nCurrentLocale() }.getOrDefault("") }
            application.updateSlot.launchOpened()
        }
    }
    // The window is kept out of screenshots and the recents preview unless Settings turns the
    // protection off.
    val protectionDisabled = appState.value.settingsScreenProtectionDisabled
    LaunchedEffect(protectionDisabled) {
        // Outside an Activity there is no window, and the effect does nothing.
        val window = (context as? Activity)?.window ?: return@LaunchedEffect
        // The decision comes from the core's screen protection state, read when the Settings flag
        // changes, not from the flag itself.
        val active = bridge.screenProtectionState().active
        // Window flags belong to the thread that owns the window.
        withContext(Dispatchers.Main) {
            if (active) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    // The brand's icon stands for the app among the recent tasks.
    LaunchedEffect(brand.value) {
        (context as? Activity)?.let { activity -> withContext(Dispatchers.Main) { setBrandTaskIcon(activity, brand.value) } }
    }

    // One snapshot per composition. Every lambda below captures it, so a tap acts on the state
    // that was drawn, for example onSubmit's choice between editing and creating.
    val state = appState.value
    // System Back goes to the core, except on the bare main screen, where it leaves the app.
    BackHandler(
        enabled = !reentryLocked.value &&
            (state.screen != BridgeScreen.MAIN || state.overlay != BridgeOverlay.NONE || state.menuOpen),
    ) { send(BridgeAction.NavigateBack) }

    // The lock screen replaces everything while the re-entry lock holds.
    if (reentryLocked.value) {
        // The early return below also keeps the avatar poll, the screens, the update dialog and
        // the call overlay out of composition while the lock holds. The avatar loop is therefore
        // cancelled and starts again after release.
        ReentryScreen(
            // The screen counts its fields from 0; the core numbers them 1..100.
            onSlotTapped = { n ->
                uiScope.launch(actionDispatcher) {
                    // The screen's field 0 is sent as slot 1u, and field 99 as 100u. Taps run on
                    // actionDispatcher, so they queue in order behind any actions already sent.
                    reentryTap(
                        bridge, (n + 1).toUByte(), reentryLocked, dialogRevision, context,
                        composeRevision, appState, participants,
                    )
                }
            },
            onEmptyTapped = {
                uiScope.launch(actionDispatcher) {
                    reentryTap(
                        bridge, null, reentryLocked, dialogRevision, context, composeRevision,
                        appState, participants,
                    )
                }
            },
        )
        return
    }

    // The feeds' avatars: each slot's picture in the active group, read again when its revision
    // changes (a peer's new avatar arrives without anything else changing).
    val avatars = remember { mutableStateOf<Map<Int, ImageBitmap>>(emptyMap()) }
    // seenRevisions starts empty, so the first non-empty list of revisions triggers a load. After
    // that, the whole map is rebuilt only when the list differs from the last one. Slots whose
    // bytes BitmapFactory cannot decode are left out, and if two revisions share a slot index,
    // toMap keeps the later one.
    LaunchedEffect(bridge) {
        var seenRevisions = emptyList<BridgeAvatarRevision>()
        while (isActive) {
            val revisions = withContext(Dispatchers.IO) { solsalixAppContentAvatarRevisions(bridge) }
            if (revisions != seenRevisions) {
                seenRevisions = revisions
                avatars.value = withContext(Dispatchers.IO) {
                    revisions.mapNotNull { rev ->
                        val bytes = solsalixAppContentAvatarBytes(bridge, rev)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { rev.slotIndex.toInt() to it.asImageBitmap() }
                    }.toMap()
                }
            }
            // Checked once every AVATAR_POLL_MS (1 s), whether or not anything changed.
            delay(AVATAR_POLL_MS)
        }
    }

    // Children draw in order, so the core's screen is at the bottom, then its overlay, the menu,
    // the bar, and finally the app-local layers on top.
    Box(Modifier.fillMaxSize()) {
        when (state.screen) {
            // Creating, joining and the channel button are enabled only once consent is given.
            BridgeScreen.MAIN -> MainScreen(
                isConsentGiven = state.consentGiven,
                onToggleConsent = { send(BridgeAction.ToggleConsent) },
                onConsentInfo = { send(BridgeAction.OpenConsentInfo) },
                isCreateGroupEnabled = state.consentGiven,
                isJoinGroupEnabled = state.consentGiven,
                isChannelPlusOneEnabled = state.consentGiven,
                onCreateGroup = { send(BridgeAction.TapCreateGroup) },
                onJoinGroup = { send(BridgeAction.TapJoinGroup) },
                onChannelPlusOne = { send(BridgeAction.TapChannelPlusOne) },
                onMenuOpen = { send(BridgeAction.ToggleMenu) },
                hasNewSignal = state.notifyGlobalRegular,
                hasUrgentSignal = state.notifyGlobalPriority,
                brand = brand.value,
                onBrandClick = { brandOpen.value = true },
            )
            // The purchases switch flips the remembered flag and persists the new value in one
            // step. Clearing the call requirement lasts until the next ON_RESUME recomputes it.
            BridgeScreen.SETTINGS -> SettingsScreen(
                showPurchases = showPurchases.value,
                onShowPurchases = {
                    showPurchases.value = !showPurchases.value
                    Pokupki.setShown(context, showPurchases.value)
                },
                onBack = { send(BridgeAction.NavigateBack) },
                onAboutClick = { send(BridgeAction.OpenAbout) },
                deleteKeyEnabled = state.settingsDeleteKeyEnabled,
                onToggleDeleteKey = { send(BridgeAction.ToggleDeleteKeyEnabled) },
                screenProtectionEnabled = state.settingsScreenProtectionDisabled,
                onToggleScreenProtection = { send(BridgeAction.ToggleScreenProtectionDisabled) },
                signalSound = state.notifyGlobalRegular,
                signalVibration = state.notifyGlobalPriority,
                onCallNoticeSettings = { setCallRequirement(callRequirement, null) },
            )
            // One screen serves both creating and editing. The screen in the state snapshot
            // decides between SaveGroupSettings and SubmitCreateGroup.
            BridgeScreen.CREATE_GROUP, BridgeScreen.EDIT_GROUP -> CreateGroupScreen(
                appState = state,
                onBack = { send(BridgeAction.NavigateBack) },
                onSetName = { send(BridgeAction.SetGroupName(it)) },
                onSetSize = { send(BridgeAction.SetGroupSize(it.toUByte())) },
                onSetLifetime = { send(BridgeAction.SetGroupLifetime(it)) },
                onSubmit = {
                    send(if (state.screen == BridgeScreen.EDIT_GROUP) BridgeAction.SaveGroupSettings else BridgeAction.SubmitCreateGroup)
                },
                onCheckSeats = { send(BridgeAction.CheckSeatsPassword(it)) },
                isEdit = state.screen == BridgeScreen.EDIT_GROUP,
                hasMessages = state.notifyGlobalRegular,
                hasAlerts = state.notifyGlobalPriority,
            )
            // When the core does not allow a channel here, null is passed for onCreateChannel. The
            // nickname check calls the bridge directly rather than going through an action.
            BridgeScreen.JOIN_GROUP, BridgeScreen.JOIN_CHANNEL -> JoinScreen(
                mode = if (state.screen == BridgeScreen.JOIN_CHANNEL) JoinMode.Channel else JoinMode.Group,
                waiting = state.joinInProgress,
                errorKey = errorKey(state.lastError),
                nicknameValid = { bridge.nicknameIsValid(it) },
                onBack = { send(BridgeAction.NavigateBack) },
                onSubmit = { code, nick -> send(BridgeAction.SubmitJoinByCodeNamed(code, nick)) },
                hasNotifications = state.notifyGlobalRegular,
                hasAlerts = state.notifyGlobalPriority,
                onCreateChannel = if (state.canCreateChannelHere) ({ send(BridgeAction.SubmitCreateChannel) }) else null,
            )
            // mySlot falls back to 0 when no participant is marked as self. The priority slots are
            // read as unsigned 8-bit values, so an element of -1 becomes 255.
            BridgeScreen.GROUP_FEED_OWNER -> GroupFeedOwner(
                groupName = state.activeGroupName.orEmpty(),
                participants = toMember(participants.value),
                mySlot = participants.value.firstOrNull { it.isSelf }?.slotIndex?.toInt() ?: 0,
                selfName = participants.value.firstOrNull { it.isSelf }?.displayName,
                slotIndices = state.prioritySelectedSlots.map { it.toUByte().toInt() },
                avatars = avatars.value,
                onMenuOpen = { send(BridgeAction.ToggleMenu) },
                onOpenSettings = { send(BridgeAction.OpenGroupSettings) },
                onNoteClick = {
                    participants.value.firstOrNull { it.isSelf }?.let { send(BridgeAction.TapNote(it.slotIndex)) }
                },
                onPriorityAllClick = { send(BridgeAction.TapPriorityAll) },
                onLongTapName = { send(BridgeAction.LongTapSelfSlot(it.toUByte(), SelfSlotZone.NAME)) },
                onLongTapAvatar = { send(BridgeAction.LongTapSelfSlot(it.toUByte(), SelfSlotZone.AVATAR)) },
                onPrioritySelect = { send(BridgeAction.TogglePriorityRecipient(it.toUByte())) },
                onEmptySlotClick = { send(BridgeAction.GenerateGroupInvite) },
                onOccupiedTap = { send(BridgeAction.TapPriorityCount) },
                isSelected = state.priorityAllActive,
                onSlotTap = { send(BridgeAction.TapParticipant(it.toUByte())) },
                onSlotLongTap = { send(BridgeAction.LongTapParticipant(it.toUByte())) },
                hasUnreadMessages = state.notifyGlobalRegular,
                hasPendingRequests = state.notifyGlobalPriority,
            )
            // The member feed uses the same participant mapping and avatars as the owner's feed.
            // Its taps carry the slot as a UByte.
            BridgeScreen.GROUP_FEED_MEMBER -> GroupFeedMember(
                title = state.activeGroupName.orEmpty(),
                members = toMember(participants.value),
                avatars = avatars.value,
                onBack = { send(BridgeAction.NavigateBack) },
                onTapNote = { send(BridgeAction.TapNote(it.toUByte())) },
                onLongTapSelfName = { send(BridgeAction.LongTapSelfSlot(it.toUByte(), SelfSlotZone.NAME)) },
                onLongTapSelfAvatar = { send(BridgeAction.LongTapSelfSlot(it.toUByte(), SelfSlotZone.AVATAR)) },
                onTapParticipant = { send(BridgeAction.TapParticipant(it.toUByte())) },
                onLongTapParticipant = { send(BridgeAction.LongTapParticipant(it.toUByte())) },
                prioritySelected = state.prioritySelectedSlots.map { it.toUByte().toInt() },
                onTogglePriority = { send(BridgeAction.TogglePriorityRecipient(it.toUByte())) },
                hasUnreadMessages = state.notifyGlobalRegular,
                hasPendingRequests = state.notifyGlobalPriority,
            )
            // canPostInChannel is true only when the participant marked as self holds the slot the
            // dialog's peer slot points at.
            BridgeScreen.CHAT, BridgeScreen.CHANNEL_CHAT -> ChatHost(
                state, bridge, actionDispatcher, lentaDispatcher, dialogRevision.value,
                // A channel's owner posts; its followers read.
                canPostInChannel = participants.value.any { it.isSelf && it.slotIndex == state.dialogPeerSlot },
                send = send,
                redraw = redraw,
            )
        }

        // At most one core overlay is drawn, the one the state names. States not listed draw
        // nothing.
        when (state.overlay) {
            BridgeOverlay.ABOUT ->
                OverlayDialog(OverlayType.About, onClose = { send(BridgeAction.CloseOverlay) })
            BridgeOverlay.LEGAL ->
                OverlayDialog(OverlayType.Legal, onClose = { send(BridgeAction.CloseOverlay) })
            BridgeOverlay.CONSENT_INFO ->
                OverlayDialog(OverlayType.ConsentInfo, onClose = { send(BridgeAction.CloseOverlay) })
            // The iOS-only notice has nothing to show on Android.
            BridgeOverlay.IOS_SCREEN_NOTICE ->
                LaunchedEffect(Unit) { send(BridgeAction.CloseOverlay) }
            BridgeOverlay.NO_NETWORK ->
                NoNetworkOverlay(onClose = { send(BridgeAction.CloseOverlay) })
            // Edits are sent only while an invite code exists. A null code drops them.
            BridgeOverlay.INVITE_CODE -> InviteCodeOverlay(
                bridge = bridge,
                code = state.inviteCode,
                isChannel = state.inviteIsChannel,
                onChange = { name, nick ->
                    state.inviteCode?.let { send(BridgeAction.SetPendingChannelDetails(it, name, nick)) }
                },
                nicknameInvalid = state.lastError == BridgeError.INVALID_NICKNAME,
                onShared = { send(BridgeAction.SaveInvite) },
                onClose = { send(BridgeAction.CloseOverlay) },
            )
            // Removal is requested only when the core names a restricted slot.
            BridgeOverlay.OWNER_RESTRICTION -> OwnerRestrictionOverlay(
                initialBlock = state.restrictionBlockPlain,
                initialPriority = state.restrictionBlockPriority,
                initialForMe = state.restrictionBlockForMe,
                initialForAll = state.restrictionBlockForAll,
                onSetBlock = { plain, priority, forMe, forAll, secs ->
                    send(BridgeAction.SetParticipantBlock(plain, priority, forMe, forAll, secs))
                },
                onRemove = {
                    state.ownerRestrictionSlot?.let { send(BridgeAction.RequestRemoveParticipant(it)) }
                },
                onClose = { send(BridgeAction.CloseOverlay) },
            )
            // PrioritySendHost shares the actions' queue, the copy flag and the draft set with the
            // attachment sweep started above.
            BridgeOverlay.PRIORITY_SEND ->
                PrioritySendHost(state, bridge, actionDispatcher, kopiiZhdut, safeDrafts, send, redraw)
            BridgeOverlay.PRIORITY_LIST ->
                PriorityMonitorOverlay(state.priorityMonitorRows, onClose = { send(BridgeAction.CloseOverlay) })
            // The nickname is saved only when both the active list and the active index are set.
            // Otherwise the save does nothing.
            BridgeOverlay.SELF_PROFILE_EDIT -> SelfProfileEditOverlay(
                initialNick = participants.value.firstOrNull { it.isSelf }?.displayName,
                invalidShown = state.lastError == BridgeError.INVALID_NICKNAME,
                onSave = { nick ->
                    val list = state.activeList
                    val index = state.activeIndex
                    if (list != null && index != null) send(BridgeAction.SetOwnNickname(list, index, nick))
                },
                onClose = { send(BridgeAction.CloseOverlay) },
            )
            // The avatar is saved through setAvatarCoroutine on the actions' queue rather than
            // through send, so it runs in order with the queued actions.
            BridgeOverlay.SELF_AVATAR_EDIT -> SelfAvatarEditOverlay(
                onSave = { image ->
                    uiScope.launch(actionDispatcher) {
                        setAvatarCoroutine(
                            bridge, image, dialogRevision, context, composeRevision, appState,
                            participants, reentryLocked,
                        )
                    }
                },
                onClose = { send(BridgeAction.CloseOverlay) },
            )
            // The three list overlays share one EntityListOverlay. The overlay picks the list, and
            // each column of names and unread counts is taken from that list's fields.
            BridgeOverlay.GROUPS_LIST, BridgeOverlay.MEMBERSHIP_LIST, BridgeOverlay.CHANNELS_LIST -> {
                val list = when (state.overlay) {
                    BridgeOverlay.GROUPS_LIST -> BridgeEntityList.GROUPS
                    BridgeOverlay.MEMBERSHIP_LIST -> BridgeEntityList.MEMBERSHIP
                    else -> BridgeEntityList.CHANNELS
                }
                EntityListOverlay(
                    list = list,
                    names = when (list) {
                        BridgeEntityList.GROUPS -> state.groupsList
                        BridgeEntityList.MEMBERSHIP -> state.membershipList
                        BridgeEntityList.CHANNELS -> state.channelsList
                    },
                    regularUnread = when (list) {
                        BridgeEntityList.GROUPS -> state.groupsRegularUnread
                        BridgeEntityList.MEMBERSHIP -> state.membershipRegularUnread
                        BridgeEntityList.CHANNELS -> state.channelsRegularUnread
                    },
                    priorityUnread = when (list) {
                        BridgeEntityList.GROUPS -> state.groupsPriorityUnread
                        BridgeEntityList.MEMBERSHIP -> state.membershipPriorityUnread
                        BridgeEntityList.CHANNELS -> state.channelsPriorityUnread
                    },
                    nicknameInvalid = state.lastError == BridgeError.INVALID_NICKNAME,
                    onSelect = { send(BridgeAction.SelectEntityByIndex(list, it.toUInt())) },
                    onRemove = {
                        send(
                            if (list == BridgeEntityList.MEMBERSHIP) BridgeAction.RequestLeaveGroup(it.toUInt())
                            else BridgeAction.RequestEntityRemoval(list, it.toUInt()),
                        )
                    },
                    onBlock = { send(BridgeAction.OpenChannelBlock(it.toUInt())) },
                    onNickname = { i, nick -> send(BridgeAction.SetOwnNickname(list, i.toUInt(), nick)) },
                    onClose = { send(BridgeAction.CloseOverlay) },
                )
            }
            BridgeOverlay.PERSONAL_MUTE -> PersonalMuteOverlay(
                // The owner of a channel holds its slot 1.
                isChannelOwner = state.activeList == BridgeEntityList.CHANNELS &&
                    participants.value.any { it.isSelf && it.slotIndex.toInt() == 1 },
                initialBlock = state.restrictionBlockPlain,
                initialPriority = state.restrictionBlockPriority,
                onSetBlock = { plain, priority, forMe, forAll, secs ->
                    send(BridgeAction.SetParticipantBlock(plain, priority, forMe, forAll, secs))
                },
                onLeaveOrDeleteChannel = {
                    state.activeIndex?.let { send(BridgeAction.RequestEntityRemoval(BridgeEntityList.CHANNELS, it)) }
                },
                onClose = { send(BridgeAction.CloseOverlay) },
            )
            BridgeOverlay.REMOVE_GROUP_CONFIRM, BridgeOverlay.LEAVE_GROUP_CONFIRM, BridgeOverlay.REMOVE_CHANNEL_CONFIRM,
            BridgeOverlay.LEAVE_CHANNEL_CONFIRM, BridgeOverlay.REMOVE_PARTICIPANT_CONFIRM -> {
                // removalConfirmation must return a value for each of these five overlays, since
                // the !! throws on null. The returned action is sent unchanged on confirm.
                val (titleKey, confirmKey, confirm) = removalConfirmation(state.overlay)!!
                EntityRemovalConfirmOverlay(
                    titleKey = titleKey,
                    confirmKey = confirmKey,
                    deliveryFailed = state.terminationDeliveryFailed,
                    onConfirm = { send(confirm) },
                    onCancel = { send(BridgeAction.CloseOverlay) },
                )
            }
            else -> Unit
        }

        // The scrim is drawn before the drawer, so taps outside the drawer hit the scrim and
        // toggle the menu closed.
        if (state.menuOpen) {
            // The dimmed rest of the screen closes the drawer.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.36f))
                    .clickable { send(BridgeAction.ToggleMenu) },
            )
            // Opening the safe first toggles the core's menu closed and then raises the local safe
            // layer.
            MenuDrawer(
                onClose = { send(BridgeAction.ToggleMenu) },
                brand = brand.value,
                onBrandClick = { brandOpen.value = true },
                onSafe = { send(BridgeAction.ToggleMenu); safeOpen.value = true },
                safeEnabled = state.consentGiven,
                onHome = { send(BridgeAction.MenuHome) },
                onLegal = { send(BridgeAction.OpenLegal) },
                onSettings = { send(BridgeAction.MenuSettings) },
                onPurchases = if (showPurchases.value) ({ purchasesOpen.value = true }) else null,
                onSetLocale = setLocale,
                onGroupsClick = { send(BridgeAction.OpenGroupsList) },
                onMembershipClick = { send(BridgeAction.OpenMembershipList) },
                onChannelsClick = { send(BridgeAction.OpenChannelsList) },
                // The delete key wipes the app's data: the clean-up screen that the system's
                // "Manage space" also opens.
                onDeleteKeyClick = { context.startActivity(Intent().setClassName(context, "com.solsalix.OchistkaActivity")) },
                onDeleteSafeKeyClick = {
                    if (safeKeyStage.value != 1) {
                        // The stage is set to 1 before the launch, so a second tap that arrives
                        // before the wipe finishes is ignored by the check above. The error toast
                        // effect resets it to 0.
                        safeKeyStage.value = 1
                        uiScope.launch(Dispatchers.IO) { safeKeyWipeCoroutine(context, safeKeyStage, safeKeyError) }
                    }
                },
                onKeyInfoClick = { keyInfo.value = "delete_key" },
                onSafeKeyInfoClick = { keyInfo.value = "delete_safe_key" },
                hasDeleteSafeKey = SafeKeyWipe.shown(context),
                groupsCount = state.groupsCount.toInt(),
                membershipCount = state.membershipCount.toInt(),
                channelsCount = state.channelsCount.toInt(),
                hasSafeKey = false,
                hasDeleteKey = state.settingsDeleteKeyEnabled,
                groupsHighlight = state.notifyGroupsRegular,
                groupsUrgent = state.notifyGroupsPriority,
                membershipHighlight = state.notifyMembershipRegular,
                membershipUrgent = state.notifyMembershipPriority,
                channelsHighlight = state.notifyChannelsRegular,
                channelsUrgent = state.notifyChannelsPriority,
            )
        }
        // The bar is drawn after the core's overlays and the menu, aligned to the bottom.
        PeresylkaBar(Modifier.align(Alignment.BottomCenter))
        keyInfo.value?.let { key -> KeyInfo(key, onClose = { keyInfo.value = null }) }
        // These local layers do not go through the core. Each closes by clearing its own
        // remembered flag.
        if (brandOpen.value) BrandOverlay(application.brandStore, onClose = { brandOpen.value = false })
        if (purchasesOpen.value) PurchasesOverlay(onClose = { purchasesOpen.value = false })
        if (safeOpen.value) SafeScreen(application.personalSafe(), null, null) { safeOpen.value = false }
    }
    // A downloaded update waits in its own window until it is applied or put aside.
    readyUpdate.value?.takeIf { !updateHidden.value }?.let { update ->
        Dialog(onDismissRequest = { updateHidden.value = true }) {
            // The dialog is shown only while an update is ready and has not been dismissed.
            // Dismissing it sets updateHidden, so it stays hidden even though the update stays
            // ready.
            UpdateOverlayContent(update, uiScope, application.updateSlot, updateApplying, updateHidden).Content()
        }
    }
    // The voice call's dialogs over everything; in a call they shrink to a tray and come back.
    application.callOwner?.let { owner ->
        val callTray = remember { mutableStateOf(false) }
        // showPopup follows the remembered flag: onHide sets it, onRestore clears it. Actions
        // picked in the overlay go straight to the call owner, not through send.
        CallOverlay(
            owner.uiState, t, SolsalixSpacing.screenPadding, SolsalixSpacing.listGap, SolsalixSpacing.borderWidth,
            SolsalixSpacing.minTapTarget, showPopup = callTray.value,
            onHide = { callTray.value = true }, onRestore = { callTray.value = false },
        ) { action, id -> owner.onAttemptAction(action, id) }
    }
}

/** What a menu key row does, in the words of its Settings switch ([key]: "delete_key" or "delete_safe_key"). */
@Composable
private fun KeyInfo(key: String, onClose: () -> Unit) {
    // Every text is looked up from the key. For example, "delete_key" shows "menu.delete_key" as
    // the heading, then "settings.delete_key_warning_menu", "_data" and "_recovery".
    val t = rememberT()
    // The dimmed backdrop fills the screen, and a tap on it closes the card, as the button does.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.36f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .background(SolsalixColors.background, RoundedCornerShape(10.dp))
                .padding(16.dp)
                .testTag("menu_key_info"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(t("menu.$key"), fontSize = SolsalixTypo.heading, fontWeight = FontWeight.Bold)
            for (part in listOf("menu", "data", "recovery")) {
                Text(t("settings.${key}_warning_$part"), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption)
            }
            SolsalixButton(t("common.understood"), onClose, Modifier.testTag("menu_key_info_close"))
        }
    }
}
