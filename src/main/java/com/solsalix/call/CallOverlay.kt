/*
 * Renders the overlay for one call from a CallUiState, picking by phase between a non-focusable
 * top tray and a modal dialog. CallOverlay chooses the variant and builds the shared button colors
 * and the confirm flag. Every tap goes through emit, which pairs a CallOwnerAction with the
 * current callId for onAction. CallDialog gives each dialog a width tied to the screen and a
 * bordered surface. failedReasonText turns a terminal reason code into translated text. Nothing is
 * drawn when callId is null or the phase is HIDDEN.
 */
package com.solsalix.call

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.collections.setOf

/**
 * Draws the tray or dialog for the current phase. t maps a translation key to text, and showPopup
 * only takes effect when popup (below) allows it. The caller learns of user choices only through
 * onAction, onHide and onRestore.
 */
@Composable
fun CallOverlay(
    state: CallUiState,
    t: (String) -> String,
    contentPadding: Dp,
    contentGap: Dp,
    borderWidth: Dp,
    minTapTarget: Dp,
    showPopup: Boolean = false,
    interactive: Boolean = true,
    onHide: () -> Unit = {},
    onRestore: () -> Unit = {},
    onAction: (CallOwnerAction, callId: String?) -> Unit
) {
    // With no call id there is nothing to act on, so nothing is drawn; past this line every
    // emitted action carries a non-null id.
    val callId = state.callId ?: return
    val emit = { action: CallOwnerAction -> onAction(action, callId) }
    // Every "{name}" in the translated template is replaced by state.peerName; a template without
    // the placeholder passes through unchanged.
    val named = { key: String -> t(key).replace("{name}", state.peerName) }
    // The tray is allowed only for an interactive overlay in ACTIVE or RECONNECTING. The same flag
    // decides whether dismissing those dialogs calls onHide: interactive and RECONNECTING gives
    // true, while CONNECTING gives false, so an outside tap there does nothing.
    val popup = interactive && state.phase in setOf(CallPhase.ACTIVE, CallPhase.RECONNECTING)
    val colors = MaterialTheme.colorScheme

    // When the tray is both requested and allowed, it replaces the dialog; the return below keeps
    // a dialog from also being drawn under it.
    if (popup && showPopup) {
        // A non-focusable popup leaves input focus with the screen beneath, so the tray can stay
        // up while the user keeps working there.
        Popup(alignment = Alignment.TopCenter, properties = PopupProperties(focusable = false)) {
            Surface(
                color = colors.surfaceVariant,
                contentColor = colors.onSurfaceVariant,
            ) {
                OngoingTray(
                    contentPadding = contentPadding,
                    t = t,
                    state = state,
                    callId = callId,
                    minTapTarget = minTapTarget,
                    colors = colors,
                    onRestore = onRestore,
                )
            }
        }
        return
    }

    // The button color sets share the surface container and differ only in content color: primary
    // for affirmative buttons, error for decline, cancel and hang up.
    val primaryButtonColors = ButtonDefaults.buttonColors(
        containerColor = colors.surface,
        contentColor = colors.primary,
    )
    val dangerButtonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = colors.surface,
        contentColor = colors.error,
    )
    val neutralButtonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = colors.surface,
        contentColor = colors.onSurface,
    )
    // Keyed on callId so a new call starts with the flag cleared. Once the call or answer button
    // is tapped it stays true, which stops a later dismiss of the confirm dialog from cancelling.
    val confirmOpened = remember(callId) { mutableStateOf(false) }
    // Each phase gets its own title, text and buttons, and its own handling of a dismiss request
    // such as a back press or an outside tap.
    when (state.phase) {
        // The empty dismiss handler keeps the incoming dialog up on back or an outside tap, so the
        // user has to answer or decline.
        CallPhase.INCOMING -> CallDialog(
            contentPadding, contentGap, borderWidth, {},
            title = { Text(named("call.incoming_from")) },
            confirmButton = {
                CallOverlayAnswerButton(minTapTarget, borderWidth, colors, confirmOpened, emit, primaryButtonColors, t)()
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { emit(CallOwnerAction.DECLINE_INCOMING) },
                    modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_decline"),
                    shape = MaterialTheme.shapes.small,
                    colors = dangerButtonColors,
                    border = BorderStroke(borderWidth, colors.error),
                ) { DeclineLabel(t) }
            },
        )
        // Dismiss is ignored here too. The text shows the ringing string only when message is
        // exactly "peer_ringing"; any other message shows the calling string.
        CallPhase.OUTGOING -> CallDialog(
            contentPadding, contentGap, borderWidth, {},
            title = { Text(named("call.outgoing_title")) },
            text = {
                Text(
                    if (state.message == "peer_ringing") t("call.peer_ringing") else t("call.calling")
                )
            },
            confirmButton = {
                OutlinedButton(
                    onClick = { emit(CallOwnerAction.CANCEL_OUTGOING) },
                    modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_hangup"),
                    shape = MaterialTheme.shapes.small,
                    colors = dangerButtonColors,
                    border = BorderStroke(borderWidth, colors.error),
                ) { CancelLabel(t) }
            },
        )
        // The cancel button emits CANCEL_OUTGOING whatever the flag is; only the dismiss path
        // checks confirmOpened.
        CallPhase.CONFIRM_OUTGOING -> CallDialog(
            contentPadding, contentGap, borderWidth, { if (!confirmOpened.value) emit(CallOwnerAction.CANCEL_OUTGOING) },
            title = { Text(named("call.confirm_title")) },
            confirmButton = {
                CallOverlayConfirmButton(minTapTarget, borderWidth, colors, confirmOpened, emit, primaryButtonColors, t)
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { emit(CallOwnerAction.CANCEL_OUTGOING) },
                    modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_cancel"),
                    shape = MaterialTheme.shapes.small,
                    colors = dangerButtonColors,
                    border = BorderStroke(borderWidth, colors.error),
                ) { CancelLabel(t) }
            },
        )
        CallPhase.ACTIVE -> {
            // With the tray allowed, dismissing the active dialog hides it through onHide and
            // leaves the call running; otherwise dismiss does nothing.
            CallDialog(
                contentPadding, contentGap, borderWidth, { if (popup) onHide() },
                title = { Text(state.peerName) },
                text = {
                    Text(
                        if (state.systemMuted) t("call.muted_by_system")
                        else if (state.muted) t("call.muted")
                        else t("call.conversation")
                    )
                },
                confirmButton = {
                    CallControl("phone", t("call.hangup"), emphasized = true, tag = "call_btn_hangup") {
                        emit(CallOwnerAction.END_CURRENT)
                    }
                },
                dismissButton = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The label names the action a tap would take, so a muted call shows the
                        // unmute text.
                        CallControl("mic", t(if (state.muted) "call.unmute" else "call.mute"), off = state.muted, tag = "call_btn_mute") {
                            emit(CallOwnerAction.TOGGLE_MUTE)
                        }
                        // The first route marked selected counts as the current one; route is null
                        // if none is selected.
                        val route = state.audioRoutes.firstOrNull { it.selected }
                        // A two-way speaker toggle only makes sense when both a speaker route and
                        // an earpiece route exist.
                        val showSpeakerToggle = state.audioRoutes.any { it.speaker } && state.audioRoutes.any { it.earpiece }
                        // The toggle also needs the selected route to be one of those two, and it
                        // shows as off while the earpiece is in use.
                        if (showSpeakerToggle && route != null && (route.speaker || route.earpiece)) {
                            CallControl("speaker", t("call.speakerphone"), off = route.earpiece, tag = "call_btn_speaker") {
                                emit(CallOwnerAction.TOGGLE_SPEAKER)
                            }
                        }
                        // The route picker covers what the toggle cannot. With speaker, earpiece
                        // and a third route, and speaker selected, both the toggle and the picker
                        // show. With only speaker and earpiece, and earpiece selected, only the
                        // toggle shows. With the third route selected, only the picker shows.
                        if (state.audioRoutes.size > 2 || (!showSpeakerToggle) || route == null || (!route.speaker && !route.earpiece)) TextButton(
                            onClick = { emit(CallOwnerAction.CHOOSE_AUDIO_ROUTE) },
                            modifier = Modifier.testTag("call_btn_routes"),
                        ) { AudioRouteLabel(route, t) }
                    }
                },
            )
        }
        // These transitional phases share one connecting dialog with a hang-up button. Since popup
        // is true only for RECONNECTING among them, dismiss hides the dialog only in that phase.
        CallPhase.FETCHING_MEDIA, CallPhase.ANSWERING, CallPhase.CONNECTING,
        CallPhase.RECONNECTING, CallPhase.ENDING -> {
            CallDialog(
                contentPadding, contentGap, borderWidth, { if (popup) onHide() },
                title = { Text(state.peerName) },
                text = { Text(t("call.connecting")) },
                confirmButton = {
                    OutlinedButton(
                        onClick = { emit(CallOwnerAction.END_CURRENT) },
                        modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_hangup"),
                        shape = MaterialTheme.shapes.small,
                        colors = dangerButtonColors,
                        border = BorderStroke(borderWidth, colors.error),
                    ) { HangupLabel(t) }
                },
            )
        }
        // Dismissing, the close icon and the Understood button all emit DISMISS_TERMINAL, so each
        // way out of a failed call clears it the same way.
        CallPhase.FAILED -> CallDialog(
            contentPadding, contentGap, borderWidth, { emit(CallOwnerAction.DISMISS_TERMINAL) },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(state.peerName, modifier = Modifier.weight(1f))
                    // The icon has no description of its own; the semantics modifier gives the
                    // button the translated understood label for screen readers.
                    TextButton(
                        onClick = { emit(CallOwnerAction.DISMISS_TERMINAL) },
                        modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_close")
                            .semantics { contentDescription = t("common.understood") },
                    ) { Icon(Icons.Default.Close, contentDescription = null) }
                }
            },
            text = { Text(failedReasonText(state.message, t)) },
            confirmButton = {
                Button(
                    onClick = { emit(CallOwnerAction.DISMISS_TERMINAL) },
                    modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_ended"),
                    shape = MaterialTheme.shapes.small,
                    colors = primaryButtonColors,
                    border = BorderStroke(borderWidth, colors.primary),
                ) { UnderstoodLabel(t) }
            },
        )
        // HIDDEN draws nothing, even with a call id present.
        CallPhase.HIDDEN -> Unit
    }
}

/**
 * Wraps a title, optional text and buttons in a bordered, rounded surface of bounded width.
 * onDismissRequest is passed straight to the platform dialog.
 */
@Composable
private fun CallDialog(
    contentPadding: Dp,
    contentGap: Dp,
    borderWidth: Dp,
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: (@Composable () -> Unit)? = null,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
) {
    // The width is the screen width less 48dp, kept between 0 and 360dp: a 400dp screen gives
    // 352dp, a 420dp screen gives 372dp and is capped at 360dp, and a 40dp screen gives 0dp.
    val dialogWidth = (LocalConfiguration.current.screenWidthDp.dp - 48.dp)
        .coerceAtLeast(0.dp)
        .coerceAtMost(360.dp)
    // The platform default width is turned off so the computed width above is used.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.width(dialogWidth),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            border = BorderStroke(borderWidth, MaterialTheme.colorScheme.outline),
        ) {
            CallDialogContent(
                contentPadding = contentPadding,
                contentGap = contentGap,
                title = title,
                text = text,
                confirmButton = confirmButton,
                dismissButton = dismissButton,
            )()
        }
    }
}

/**
 * Maps a reason code to translated text by exact, case-sensitive match. For example "no_answer"
 * gives call.no_answer, "remote_ended" gives call.ended, and any unlisted code gives call.failed.
 */
private fun failedReasonText(reason: String, t: (String) -> String) =
    when (reason) {
        "expired", "no_answer" -> t("call.no_answer")
        "busy" -> t("call.busy")
        "declined" -> t("call.declined")
        "ended", "remote_ended", "cancelled", "superseded", "scope_destroyed" -> t("call.ended")
        else -> t("call.failed")
    }
