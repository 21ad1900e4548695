/*
 * Renders the re-entry settings section and its setup dialog, and converts between the bridge's
 * stored config and an editable draft. ReentrySetupBlock reads the config through the bridge when
 * first composed and holds it alongside an overlay-open flag and an error key. Toggle and save
 * results both pass through applySaveResult, which replaces the held config with whatever the core
 * returned. The dialog edits its own copy of a draft built by reentryDraftOf, and its save button
 * appears only while reentryDraftComplete accepts that draft. On save the draft's ints and strings
 * become the bridge's byte types; SAVED closes the dialog, while any other outcome keeps it open
 * with a localized error.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import uniffi.solsalix_ffi.BridgeReentryConfig
import uniffi.solsalix_ffi.BridgeReentrySaveOutcome
import uniffi.solsalix_ffi.BridgeReentrySaveResult

// Re-entry configuration panel: an enable toggle, a description and a dialog where
// the owner sets a START click sequence, a count (1..10) of field numbers (1..100)
// and an END click sequence. It owns only this panel's own state; every config
// read/write goes through the core bridge.

// Bounds for the re-entry scenario.
const val REENTRY_MAX_SLOTS = 10

/**
 * Serves two roles: the smallest number of fields and the smallest value a field may hold, which
 * reentryNumberValid uses as its lower bound.
 */
const val REENTRY_MIN_SLOTS = 1
/**
 * Stays below 127, so every valid field number survives the signed toByte conversion in the save
 * handler unchanged.
 */
const val REENTRY_MAX_NUMBER = 100

// Click-count option labels, keyed by the integer click count (1, 2 or 3).
private val CLICK_KEYS: List<Pair<Int, String>> =
    listOf(
        1 to "settings.reentry.click_single",
        2 to "settings.reentry.click_double",
        3 to "settings.reentry.click_triple",
    )

// True when [raw] is a well-formed field number: 1..3 digits and within
// [REENTRY_MIN_SLOTS..REENTRY_MAX_NUMBER].
internal fun reentryNumberValid(raw: String): Boolean {
    // The regex rejects empty input, signs, spaces and more than three digits before parsing, so
    // toInt cannot throw or overflow here.
    if (!raw.matches(Regex("^\\d{1,3}$"))) return false
    val n = raw.toInt()
    // Leading zeros pass: "007" parses to 7 and is valid, while "0" and "101" fail the range
    // check.
    return n in REENTRY_MIN_SLOTS..REENTRY_MAX_NUMBER
}

// A draft is savable when every choice is made and every per-field number is valid.
internal fun reentryDraftComplete(d: ReentryDraft): Boolean {
    // With no count chosen there is nothing to compare the fields against, so the draft is
    // incomplete.
    val count = d.count ?: return false
    // The size check catches a field list that is out of step with the chosen count.
    if (d.start == null || d.end == null || d.numbers.size != count) return false
    // One empty field is enough to block saving: for count 3 with ["4", "", "9"], the "" fails the
    // regex and the result is false.
    return d.numbers.all { reentryNumberValid(it) }
}

// Build the wizard draft from a persisted config. Unconfigured returns the fresh
// draft; a configured config pre-fills every field for editing.
internal fun reentryDraftOf(c: BridgeReentryConfig?): ReentryDraft {
    // A null config (the initial read failed) and an unconfigured one both lead to the same fresh
    // draft.
    if (c == null || !c.configured) return ReentryDraft()
    // Masking each converted value with 0xFF keeps it in 0..255, so a value that reads as -1
    // becomes 255 rather than a negative field number.
    return ReentryDraft(
        start = c.startClicks.toInt() and 0xFF,
        count = c.numbers.size,
        numbers = c.numbers.map { (it.toInt() and 0xFF).toString() },
        end = c.endClicks.toInt() and 0xFF,
    )
}

// The localization key a non-success save maps to. `null` for the success case.
private fun errorKeyOf(outcome: BridgeReentrySaveOutcome): String? =
    when (outcome) {
        BridgeReentrySaveOutcome.SAVED -> null
        // Storage being unavailable gets its own message; every other non-success outcome shares
        // the generic failure key.
        BridgeReentrySaveOutcome.STORAGE_UNAVAILABLE -> "settings.reentry.error_save_unavailable"
        else -> "settings.reentry.error_save_failed"
    }

// Apply a save/toggle result: store the config the core returned and surface any
// error. Returns true when the outcome was SAVED so the caller can close the overlay
// on success.
private fun applySaveResult(
    configState: MutableState<BridgeReentryConfig?>,
    errorKeyState: MutableState<String?>,
    result: BridgeReentrySaveResult,
): Boolean {
    // The core's config is stored even on failure, so the panel reflects what the core reports
    // rather than what the user requested.
    configState.value = result.config
    // On SAVED this writes null, which clears any error left by an earlier attempt.
    errorKeyState.value = errorKeyOf(result.outcome)
    return result.outcome == BridgeReentrySaveOutcome.SAVED
}

/**
 * Stateful settings block. It owns the config, whether the dialog is open, and the current error
 * key; it reaches the core only through the bridge held in LocalSolsalixBridge.
 */
@Composable
fun ReentrySetupBlock() {
    val bridge = LocalSolsalixBridge.current
    val t = rememberT()
    // If the read throws, runCatching yields null, and the panel then shows as neither configured
    // nor enabled. Because of remember, the read runs once while this block stays composed.
    val configState = remember { mutableStateOf(runCatching { bridge.reentryConfigRead() }.getOrNull()) }
    val overlayOpen = remember { mutableStateOf(false) }
    val errorKeyState = remember { mutableStateOf<String?>(null) }

    // Both flags are derived from the held config on each recomposition, so a stored result
    // updates the checkbox right away.
    val configured = configState.value?.configured == true
    val enabled = configState.value?.enabled == true
    // A configured sequence toggles its enabled flag right away. An unconfigured
    // sequence cannot be enabled, so open setup instead.
    val onToggle: () -> Unit = {
        if (!configured) {
            overlayOpen.value = true
        } else {
            // Requests the opposite of the current flag; the checkbox's new value is ignored and
            // this value is used instead.
            val outcome = bridge.reentryToggleEnabled(!enabled)
            applySaveResult(configState, errorKeyState, outcome)
        }
    }
    // One error key serves both the panel and the dialog; where it appears depends on whether the
    // dialog is open.
    val errorKey = errorKeyState.value

    Column(
        modifier = Modifier.fillMaxWidth().testTag("reentry_setup_block"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The enable row: the section title + the live toggle. Tapping the row or the
        // checkbox toggles.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onToggle)
                    .padding(vertical = 12.dp)
                    .testTag("reentry_setup_enable_row"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = t("settings.reentry.title"),
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            // Both the checkbox and its row call the same onToggle, so a tap on either has the
            // same effect.
            Checkbox(
                checked = enabled,
                onCheckedChange = { onToggle() },
                modifier = Modifier.testTag("reentry_setup_enable_checkbox"),
            )
        }
        Text(
            text = t("settings.reentry.description"),
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp).testTag("reentry_setup_description"),
            color = SolsalixColors.textSecondary,
            fontSize = SolsalixTypo.caption,
        )
        // Hidden while the dialog is open because the dialog shows the same key itself; in
        // practice this surfaces toggle failures.
        if (errorKey != null && !overlayOpen.value) {
            Text(
                text = t(errorKey),
                modifier = Modifier.padding(horizontal = 4.dp).testTag("reentry_setup_error"),
                color = SolsalixColors.danger,
                fontSize = SolsalixTypo.caption,
            )
        }
        // Opens the dialog whatever the configured state is, for editing an existing sequence as
        // well as creating one.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { overlayOpen.value = true }
                    .padding(vertical = 12.dp)
                    .testTag("reentry_setup_open_row"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = t("settings.reentry.configure"),
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
            )
            Text(
                text = "▸",
                color = SolsalixColors.textSecondary,
                fontSize = 12.sp,
            )
        }
    }

    if (overlayOpen.value) {
        // The draft is rebuilt from the held config on each recomposition, but the dialog
        // remembers only the first one it gets. Reopening the dialog therefore starts from the
        // latest stored config, while a failed save leaves the user's edits in place.
        ReentrySetupOverlay(
            draft = reentryDraftOf(configState.value),
            errorKey = errorKey,
            onClose = {
                overlayOpen.value = false
                errorKeyState.value = null
            },
            onSave = { d ->
                val outcome =
                    bridge.reentrySaveScenario(
                        startClicks = d.start!!.toUByte(),
                        numbers = d.numbers.map { it.toInt().toByte() }.toByteArray(),
                        endClicks = d.end!!.toUByte(),
                    )
                if (applySaveResult(configState, errorKeyState, outcome)) {
                    // On failure the dialog stays open and shows the error key; closing it clears
                    // the key so it does not reappear on the panel.
                    overlayOpen.value = false
                }
            },
        )
    }
}

// The centered re-entry setup dialog: a short guide, then step by step the start
// clicks, the amount of numbers, one number per field and the end clicks.
@Composable
private fun ReentrySetupOverlay(
    draft: ReentryDraft,
    errorKey: String?,
    onClose: () -> Unit,
    onSave: (ReentryDraft) -> Unit,
) {
    val t = rememberT()
    // Because the state is seeded once, later changes to the draft parameter do not overwrite what
    // the user is editing.
    val draftState = remember { mutableStateOf(draft) }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The platform default width is switched off, so this 0.92 fraction sets the dialog's
        // width.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth(0.92f)
                    .background(SolsalixColors.background, RoundedCornerShape(8.dp))
                    .padding(16.dp)
                    .testTag("reentry_setup_overlay"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = t("settings.reentry.overlay_title"),
                    modifier = Modifier.weight(1f).testTag("reentry_setup_title"),
                    fontSize = 16.sp,
                )
                // This close button and the dialog's dismiss request both call onClose, which also
                // clears the error.
                Text(
                    text = "✕",
                    modifier =
                        Modifier
                            .clickable(onClick = onClose)
                            .padding(6.dp)
                            .testTag("reentry_setup_close"),
                    fontSize = 18.sp,
                )
            }
            // The guide and every field scroll together within the remaining height.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(top = 10.dp)
                        .testTag("reentry_setup_form"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Explain the choreography and the three requirements — no other hint.
                Column(
                    modifier = Modifier.testTag("reentry_setup_guide"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (key in
                        listOf(
                            "settings.reentry.guide_lead",
                            "settings.reentry.guide_no_hints",
                            "settings.reentry.guide_remember",
                        )
                    ) {
                        Text(text = t(key), fontSize = SolsalixTypo.caption)
                    }
                }

                // 1) The first button sequence.
                StepLabel(1, t("settings.reentry.guide_step_1"))
                // Pairs each click count with its translated label, so OptionRow compares and
                // reports integers while showing text.
                val clickOptions = CLICK_KEYS.map { it.first to t(it.second) }
                OptionRow("reentry_setup_start", clickOptions, draftState.value.start) { v ->
                    draftState.value = draftState.value.copy(start = v)
                }

                // 2) How many numbers — an option row from 1 to 10.
                StepLabel(2, t("settings.reentry.guide_step_2"))
                // Gives the pairs 1 to "1" through 10 to "10"; the value and the label are the
                // same number.
                val countOptions = (REENTRY_MIN_SLOTS..REENTRY_MAX_SLOTS).map { it to "$it" }
                OptionRow("reentry_setup_count", countOptions, draftState.value.count) { n ->
                    val current = draftState.value
                    // Existing entries are kept by index and new slots are filled with "". For
                    // example, ["5","12","40"] resized to 2 gives ["5","12"], then resized to 4
                    // gives ["5","12","",""]; the dropped "40" does not come back.
                    val resized = List(n) { current.numbers.getOrElse(it) { "" } }
                    draftState.value = current.copy(count = n, numbers = resized)
                }

                // 3) One number per field — shown once the count is chosen.
                StepLabel(3, t("settings.reentry.guide_step_3"))
                // Until a count is chosen there is no field list of a known size, so the field
                // area is left out.
                if (draftState.value.count != null) {
                    FlowRow(
                        modifier = Modifier.testTag("reentry_setup_numbers"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        ReentryNumberFields(draftState)
                    }
                }

                // 4) The second button sequence.
                StepLabel(4, t("settings.reentry.guide_step_4"))
                val endOptions = CLICK_KEYS.map { it.first to t(it.second) }
                // Uses the same 1..3 click options as step 1, but stores the choice in the draft's
                // end value.
                OptionRow("reentry_setup_end", endOptions, draftState.value.end) { v ->
                    draftState.value = draftState.value.copy(end = v)
                }

                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0x0DC80000), RoundedCornerShape(4.dp))
                            .padding(start = 0.dp)
                            .testTag("reentry_setup_important"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Decorative red accent bar on the left.
                        Box(
                            modifier =
                                Modifier
                                    .width(3.dp)
                                    .heightIn(min = 40.dp)
                                    .background(SolsalixColors.danger),
                        )
                        Text(
                            text = t("settings.reentry.guide_important"),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            color = SolsalixColors.danger,
                            fontSize = SolsalixTypo.caption,
                        )
                    }
                }

                // Shows the error left by the last failed save; a successful save closes the
                // dialog, so no success message is needed here.
                if (errorKey != null) {
                    Text(
                        text = t(errorKey),
                        modifier = Modifier.testTag("reentry_setup_error"),
                        color = SolsalixColors.danger,
                        fontSize = SolsalixTypo.caption,
                    )
                }

                // Save appears only for a complete draft. This is what lets the save handler
                // force-unwrap start and end and parse every field with toInt.
                if (reentryDraftComplete(draftState.value)) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                                .clickable { onSave(draftState.value) }
                                .testTag("reentry_setup_save"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = t("settings.reentry.save"),
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        }
    }
}

// One wizard step's heading: "<n>. <text>" above its control.
@Composable
private fun StepLabel(
    n: Int,
    text: String,
) {
    // The step number also sets the test tag, so steps 1 to 4 get tags reentry_setup_label_1
    // through reentry_setup_label_4.
    Text(
        text = "$n. $text",
        modifier = Modifier.padding(top = 4.dp).testTag("reentry_setup_label_$n"),
        color = SolsalixColors.textPrimary,
        fontSize = SolsalixTypo.caption,
    )
}

// Wrapping option buttons; the selected one fills with the primary colour. One
// component drives both the click options and the count options.
@Composable
private fun OptionRow(
    prefix: String,
    options: List<Pair<Int, String>>,
    selected: Int?,
    onPick: (Int) -> Unit,
) {
    // Stateless: the caller holds the selection and updates it in onPick, so a tap has no visible
    // effect unless the caller changes selected.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for ((value, label) in options) {
            // A null selection matches no option, so nothing is highlighted until a choice is
            // made.
            val chosen = selected == value
            // Each test tag combines the prefix and the value, for example reentry_setup_count_7
            // for the count option 7.
            Box(
                modifier =
                    Modifier
                        .heightIn(min = 34.dp)
                        .background(
                            if (chosen) SolsalixColors.textPrimary else SolsalixColors.background,
                            RoundedCornerShape(6.dp),
                        ).border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                        .clickable { onPick(value) }
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .testTag("${prefix}_$value"),
                contentAlignment = Alignment.Center,
            ) {
                // The text colour is the reverse of the fill, so the label stays readable on both
                // the selected and unselected backgrounds.
                Text(
                    text = label,
                    color = if (chosen) SolsalixColors.background else SolsalixColors.textPrimary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
