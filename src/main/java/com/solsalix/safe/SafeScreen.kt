/*
 * Shows the Safe as a modal overlay whose content is chosen from a status string read from the
 * runtime: loading, storage failure, erase in progress, the open documents, or a door pad for
 * entering, setting or changing the door. Door bytes live in three remembered ByteArray states
 * (input, first, old) that are zeroed before being replaced or dropped, and close wipes them,
 * drops the page and locks the runtime before calling onClose. Button work runs through action,
 * which blocks re-entry with the busy flag and re-reads status through refresh on failure. Effects
 * keyed on lock generation and visibility wipe secrets, and a one-second loop counts down a door
 * wait.
 */
package com.solsalix.safe

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import uniffi.solsalix_ffi.SafeAnswer

const val SAFE_ERASE_STEP_TIMEOUT_MS = 30_000L
const val SAFE_MAX_ERASE_STEPS = 100_000

// Full-screen Safe overlay: door entry, erase, and the documents view.
@Composable
fun SafeScreen(
    runtime: SafeRuntime,
    target: SafeTarget? = null,
    incoming: SafeIncoming? = null,
    onClose: () -> Unit,
) {
    val t = rememberT()
    val scope = rememberCoroutineScope()
    val visible = runtime.visibility.collectAsState()
    val lockGeneration = runtime.lockGeneration.collectAsState()
    val helpersClosed = runtime.helpersClosed.collectAsState()
    val status = remember { mutableStateOf("Loading") }
    val waitMs = remember { mutableStateOf(0uL) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf(ByteArray(0)) }
    val first = remember { mutableStateOf(ByteArray(0)) }
    val old = remember { mutableStateOf(ByteArray(0)) }
    val inputStage = remember { mutableIntStateOf(0) }
    val changing = remember { mutableStateOf(false) }
    val cancelErase = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf<SafeAnswer.Page?>(null) }
    // The door UI is shown only once the status is past Loading and is not Closing, and then
    // either the Safe is Open or the runtime reports its helpers closed; for example status Locked
    // with helpersClosed false still shows the working text.
    val safeReady = status.value != "Loading" &&
        status.value != "Closing" &&
        (status.value == "Open" || helpersClosed.value)
    // Closing is refused while a button action runs or an erase is in progress, and this one flag
    // gates the scrim tap, the close cross, the header Back and the system Back.
    val closable = !busy.value && status.value != "Destroying"

    // Zeroize the door bytes and lock when the screen leaves composition.
    DisposableEffect(runtime) {
        SafeScreenDisposable(runtime, input, first, old)
    }

    // Keyed on runtime, so the first read runs once per runtime instance; any exception turns the
    // screen into the storage-failure state with its retry button.
    LaunchedEffect(runtime) {
        try {
            openSafeAndRefresh(runtime, status, waitMs, page)
        } catch (_: Exception) {
            status.value = "StorageFailure"
            error.value = "safe.storage_error"
        }
    }
    // Returns early only while visible with a generation of zero or less, so it wipes all door
    // bytes and the page whenever the overlay is hidden or the lock generation moves above zero,
    // and again on each later change of either key.
    LaunchedEffect(lockGeneration.value, visible.value) {
        if (visible.value && lockGeneration.value <= 0) return@LaunchedEffect
        clearAll(input, first, old, inputStage)
        changing.value = false
        page.value = null
        // Secrets are cleared first; then the door status is read again.
        if (status.value == "Absent" || status.value == "Loading") return@LaunchedEffect
        try {
            refresh(runtime, status, waitMs, page)
        } catch (_: Throwable) {
            // A failed re-read falls back to Locked so the door pad is shown instead of stale
            // documents.
            status.value = "Locked"
        }
    }
    // Poll the wait only while the screen is visible.
    LaunchedEffect(waitMs.value > 0uL, visible.value) {
        while (waitMs.value > 0uL && visible.value) {
            delay(1_000)
            try {
                refresh(runtime, status, waitMs, page)
            } catch (_: Throwable) {
                error.value = "safe.storage_error"
                // Zeroing the wait on failure ends the loop instead of retrying every second.
                waitMs.value = 0uL
            }
        }
    }

    // System Back first lets the documents step back, then closes the Safe.
    val safeStep = remember { SafeBackStep() }
    // True only for an open Safe outside the change flow; it switches off the shared header and
    // the scrolling door layout.
    val safeDocuments = status.value == "Open" && !changing.value
    // The Back callback is rebuilt on every composition, so it sees the current closable flag and
    // state holders.
    BackHandler(onBack = SafeScreenStep(closable, safeStep, runtime, onClose, status, waitMs, page, inputStage, input))

    // Shared header; tools sit between Back and the close cross.
    val header: @Composable (@Composable RowScope.() -> Unit) -> Unit = { tools ->
        Column {
            Row(Modifier.fillMaxWidth().testTag("safe_header"), verticalAlignment = Alignment.CenterVertically) {
                // Header Back goes through back, which lets the documents step back before
                // closing.
                BackArrow({ back(closable, safeStep, runtime, onClose, input, first, old, inputStage, page) },
                    "safe_header_back",
                    Modifier.semantics { contentDescription = t("common.back") })
                Text(
                    t("safe.title"),
                    Modifier.weight(1f),
                    fontSize = SolsalixTypo.heading,
                    fontWeight = FontWeight.Bold,
                )
                tools()
                // Without the clickable modifier the cross is inert while closing is refused, but
                // it keeps its place in the row.
                Box(Modifier.size(32.dp)
                    .then(if (closable) Modifier.clickable { close(runtime, onClose, input, first, old, inputStage, page) } else Modifier)
                    .testTag("safe_back"), Alignment.Center) {
                    Text("✕", color = SolsalixColors.textSecondary, fontSize = 16.sp)
                }
            }
        }
    }

    // Tapping the scrim closes the Safe when closing is allowed.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black.copy(.36f))
        .clickable(enabled = closable) { close(runtime, onClose, input, first, old, inputStage, page) }
        .imePadding()
        .padding(horizontal = 0.dp, vertical = 8.dp)
        .testTag("safe_overlay"),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false) {
        // Leaves 112dp for the header and padding but never goes below 160dp; a 600dp tall overlay
        // gives 488dp, a 200dp one gives 160dp.
        val documentMaxHeight = (maxHeight - 112.dp).coerceAtLeast(160.dp)
        Column(
            Modifier.padding(16.dp)
                .widthIn(max = 840.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(SolsalixColors.background)
                .padding(16.dp)
                .pointerInput(Unit) {
                    // Keeps taps on the surface from reaching the scrim.
                    detectSafeTaps()
                }
                .testTag("safe_surface"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Documents draw the header themselves, with their own tools.
            if (!safeDocuments) {
                header {}
            }
            // Documents get a height cap; the door states scroll.
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(if (safeDocuments) {
                        Modifier.heightIn(max = documentMaxHeight)
                    } else {
                        // Door states are capped at 560dp and scroll, so the pad stays reachable
                        // when the keyboard inset shrinks the space.
                        Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState())
                    }),
                verticalArrangement = Arrangement.spacedBy(SolsalixSpacing.listGap),
            ) {
                if (!visible.value) Text(t("safe.hidden"))
                else if (!safeReady) Text(t("safe.working"))
                else if (status.value == "StorageFailure") {
                    // Retry only reads the status again.
                    Text(t("safe.storage_error"))
                    // Retry does not reopen the Safe; it runs under action, so a second failure
                    // shows its error key and triggers another status re-read.
                    SafeAction(t("safe.retry"), "safe_storage_retry") {
                        action(scope, busy, error, runtime, status, waitMs, page) {
                            refreshSafe(runtime, status, waitMs, page)
                        }
                    }
                } else if (status.value == "Destroying") {
                    Text(t("safe.destroying"), Modifier.testTag("safe_destroying"))
                    // While an erase runs the only control sets the cancel flag; once busy clears,
                    // Continue starts the erase steps again.
                    if (busy.value) {
                        SafeAction(t("safe.cancel"), "safe_terminate_cancel") { cancelErase.value = true }
                    } else {
                        SafeAction(t("safe.continue"), "safe_terminate_resume") {
                            action(scope, busy, error, runtime, status, waitMs, page) {
                                eraseSafeSteps(runtime, status, cancelErase, error, input, first, old, inputStage, page)
                            }
                        }
                    }
                } else if (safeDocuments) {
                    SafeDocuments(runtime, target, incoming, header, safeStep)
                } else {
                    if (waitMs.value > 0uL) {
                        // The wait is shown in whole seconds rounded up, so 1500 ms shows 2 and
                        // 1000 ms shows 1; it only reaches 0 when no wait remains.
                        Text("${t("safe.wait")} ${(waitMs.value + 999uL) / 1000uL}", Modifier.testTag("safe_wait"))
                    } else {
                        // Setting means the next submit stores a new door: either the change flow
                        // is active or no door exists yet.
                        val setting = changing.value || status.value == "Absent"
                        // Change flow captures the old door first, then reuses the same
                        // new-door confirmation path; labels distinguish both stages.
                        Text(t(if (changing.value && inputStage.intValue == 0) "safe.current_input"
                            else if (inputStage.intValue == 2 || (!changing.value && inputStage.intValue == 1)) "safe.repeat_input"
                            else if (setting) "safe.set_input" else "safe.enter_input"),
                            Modifier.testTag("safe_door_label"))
                        if (setting) Text(t("safe.input_hint"), fontSize = SolsalixTypo.caption)
                        // Each accepted entry builds a new array, zeroes the old one and then
                        // swaps it in, so no copy of the previous bytes is left behind; swipes
                        // count towards the 24 entries like digits.
                        SafeDoorPad(
                            input = input.value,
                            add = { b ->
                                // Door input is capped at 24 digits.
                                if (input.value.size < 24) { val next = input.value + b; input.value.fill(0); input.value = next }
                                else error.value = "safe.input_limit"
                            },
                            onClear = SafeClearInput(input),
                        )
                        // Submit is enabled only with at least one entry and no action running.
                        SafeAction(t(if (changing.value && inputStage.intValue == 0) "safe.continue"
                            else if (setting) "safe.remember" else "safe.door_open"),
                            "safe_unlock", !busy.value && input.value.isNotEmpty()) {
                            action(scope, busy, error, runtime, status, waitMs, page) {
                                submitInput(runtime, input, changing, inputStage, old, first, status, waitMs, page, error)
                            }
                        }
                    }
                    // Offering a change is limited to an existing door outside the change flow,
                    // and is disabled during a wait.
                    if (status.value != "Absent" && !changing.value) {
                        SafeAction(t("safe.change_input"), "safe_protection_rebind",
                            !busy.value && waitMs.value == 0uL) {
                            // Starting a change wipes all stages so the old-door capture begins
                            // from stage 0.
                            clearAll(input, first, old, inputStage); changing.value = true
                        }
                    }
                    if (changing.value) {
                        SafeAction(t("safe.cancel"), "safe_form_cancel", !busy.value) {
                            // Cancelling wipes the bytes and locks before re-reading, so the
                            // change flow cannot leave the Safe open.
                            changing.value = false; clearAll(input, first, old, inputStage)
                            runtime.lock()
                            action(scope, busy, error, runtime, status, waitMs, page) {
                                refresh(runtime, status, waitMs, page)
                            }
                        }
                    }
                }
                val message = error.value
                // The error holds a translation key, not display text.
                if (message != null) Text(t(message), Modifier.testTag("safe_error"), color = SolsalixColors.danger)
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = SolsalixColors.textSecondary)
            }
        }
    }
}

/**
 * Zeroes the current array before replacing it with an empty one, so the bytes are wiped even
 * where another reference to the array still exists.
 */
internal fun clearInput(input: MutableState<ByteArray>) { input.value.fill(0); input.value = ByteArray(0) }
/**
 * Wipes all three door arrays and resets the stage to 0, which the door labels treat as the first
 * entry.
 */
internal fun clearAll(input: MutableState<ByteArray>, first: MutableState<ByteArray>, old: MutableState<ByteArray>, inputStage: MutableIntState) {
    clearInput(input); first.value.fill(0); first.value = ByteArray(0); old.value.fill(0); old.value = ByteArray(0)
    inputStage.intValue = 0
}

/**
 * Reads the door status, then fetches the first page only when the state is Open and clears the
 * page otherwise; an answer of another type makes the cast throw a ClassCastException to the
 * caller.
 */
internal suspend fun refresh(
    runtime: SafeRuntime,
    status: MutableState<String>,
    waitMs: MutableState<ULong>,
    page: MutableState<SafeAnswer.Page?>,
) {
    val current = runtime.command { it.status() } as SafeAnswer.DoorStatus
    status.value = current.state; waitMs.value = current.waitMs
    if (status.value != "Open") page.value = null
    else page.value = runtime.command { it.page(null) } as SafeAnswer.Page
}

private fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    runtime: SafeRuntime,
    status: MutableState<String>,
    waitMs: MutableState<ULong>,
    page: MutableState<SafeAnswer.Page?>,
    block: suspend () -> Unit,
) {
    // A second tap while work is running is dropped rather than queued.
    if (busy.value) return
    busy.value = true; error.value = null
    scope.launch {
        // Only Exception is caught, so the error key is set and the re-read is attempted, and busy
        // is reset in finally whether the block fails or succeeds.
        try { block() } catch (e: Exception) {
            error.value = safeErrorKey(e)
            // Re-read the door status after a failed step.
            runCatching { refresh(runtime, status, waitMs, page) }
        } finally { busy.value = false }
    }
}

/**
 * Order matters: secrets and the page are dropped and the runtime locked before the owner is told
 * to close.
 */
private fun close(runtime: SafeRuntime, onClose: () -> Unit, input: MutableState<ByteArray>, first: MutableState<ByteArray>, old: MutableState<ByteArray>, inputStage: MutableIntState, page: MutableState<SafeAnswer.Page?>) {
    clearAll(input, first, old, inputStage)
    page.value = null
    runtime.lock()
    onClose()
}

private fun back(closable: Boolean, step: SafeBackStep, runtime: SafeRuntime, onClose: () -> Unit, input: MutableState<ByteArray>, first: MutableState<ByteArray>, old: MutableState<ByteArray>, inputStage: MutableIntState, page: MutableState<SafeAnswer.Page?>) {
    if (!closable) return
    // A missing inside callback, or one that returns false, means the documents had nothing to
    // step back from, so the whole Safe closes.
    if (!(step.inside?.invoke() ?: false)) close(runtime, onClose, input, first, old, inputStage, page)
}

// Bordered text action used for the Safe door steps.
@Composable internal fun SafeAction(text: String, tag: String, enabled: Boolean = true, danger: Boolean = false, onClick: () -> Unit) {
    // Disabled colour wins over danger; the danger border and bold weight mark destructive
    // actions, and a disabled action has no click handler at all.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, if (danger && enabled) SolsalixColors.danger else SolsalixColors.border, RoundedCornerShape(8.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(12.dp).testTag(tag),
        color = when { !enabled -> SolsalixColors.disabled; danger -> SolsalixColors.danger; else -> SolsalixColors.textPrimary },
        fontSize = 15.sp,
        fontWeight = if (danger) FontWeight.Bold else FontWeight.Normal,
    )
}

// Digit pad plus a swipe area; a swipe adds one of eight direction codes (10..17).
@Composable
internal fun SafeDoorPad(
    input: ByteArray, add: (Byte) -> Unit, onClear: () -> Unit,
) {
    val t = rememberT()
    // Holds the points of the current swipe for drawing; it is emptied when a drag ends or is
    // cancelled.
    val trail = remember { mutableStateOf<List<Offset>>(emptyList()) }
    Column(Modifier.fillMaxWidth()
        .border(SolsalixSpacing.borderWidth, SolsalixColors.border, RoundedCornerShape(6.dp))
        .padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows one dot per entry, digits and swipes alike, never the values.
            Text("●".repeat(input.size), Modifier.weight(1f).testTag("safe_input"), fontSize = SolsalixTypo.heading)
            Text("${t("safe.entered")} ${input.size}", Modifier.testTag("safe_entered"),
                color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption)
        }
        // Digits 1 to 9 go in as their own byte values and 0 sits beside Clear on the last row.
        for (row in listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9))) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                row.forEach { digit ->
                    SolsalixButton(
                        "$digit", { add(digit.toByte()) },
                        Modifier.weight(1f).heightIn(min = 48.dp).testTag("safe_digit_$digit")
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SolsalixButton(
                "0", { add(0) },
                Modifier.weight(1f).heightIn(min = 48.dp).testTag("safe_digit_0")
            )
            SolsalixButton(
                t("safe.clear"), onClear,
                Modifier.weight(1f).heightIn(min = 48.dp).testTag("safe_input_clear")
            )
        }
        Box(
            Modifier.fillMaxWidth().height(96.dp).border(1.dp, SolsalixColors.border).testTag("safe_swipe")
                .pointerInput(Unit) {
                    var delta = Offset.Zero
                    var origin = Offset.Zero
                    // Delta accumulates the drag from its start point, so only the net direction
                    // and distance matter, not the path taken.
                    detectDragGestures(
                        onDragStart = { point -> delta = Offset.Zero; origin = point; trail.value = listOf(point) },
                        onDrag = { change, amount ->
                            change.consume(); delta = delta.plus(amount)
                            trail.value = (trail.value + origin.plus(delta)).takeLast(96)
                        },
                        onDragEnd = {
                            if (delta.getDistance() >= 32.dp.toPx()) {
                                // Angle is measured clockwise from up and snapped to the nearest
                                // eighth turn: up gives 10, right 12, down 14, left 16, a
                                // down-left swipe gives atan2 of -3π/4, which is -3, plus 8 is 5,
                                // giving 15; drags shorter than 32dp add nothing.
                                add(
                                    (((atan2(delta.x, -delta.y) / (PI / 4))
                                        .roundToInt() + 8) % 8 + 10)
                                        .toByte()
                                )
                            }
                            trail.value = emptyList()
                        },
                        onDragCancel = { delta = Offset.Zero; trail.value = emptyList() },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(t("safe.swipe"), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.body)
            // At least two points are needed to draw a segment, and the trail keeps only the last
            // 96.
            if (trail.value.size > 1) {
                Canvas(Modifier.matchParentSize()) {
                    for (i in 1 until trail.value.size) drawLine(
                        SolsalixColors.textPrimary, trail.value[i - 1], trail.value[i], 6f, StrokeCap.Round
                    )
                }
            }
        }
    }
}
