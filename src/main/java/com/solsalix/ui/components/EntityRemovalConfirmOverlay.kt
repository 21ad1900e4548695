/*
 * Picks the title key, confirm key and bridge action for each removal or leave overlay, and draws
 * a confirmation prompt as a dimmed full-screen layer with a centred card. The first two values of
 * the triple from removalConfirmation fit the titleKey and confirmKey parameters of
 * EntityRemovalConfirmOverlay. The composable never sees the action, so the caller's onConfirm
 * must send it. Text keys are turned into display text only at draw time, through rememberT.
 */
package com.solsalix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeOverlay

/**
 * The title key, the confirm key and the confirming action of each removal overlay; null for any
 * other overlay. Cancelling is always CloseOverlay.
 */
internal fun removalConfirmation(overlay: BridgeOverlay): Triple<String, String, BridgeAction>? =
    when (overlay) {
        // Removing a group and removing a channel both give ConfirmEntityRemoval and share the
        // "menu.confirm.remove" label, and they differ only in the title. For example,
        // REMOVE_CHANNEL_CONFIRM gives ("menu.confirm.remove_channel", "menu.confirm.remove",
        // ConfirmEntityRemoval).
        BridgeOverlay.REMOVE_GROUP_CONFIRM ->
            Triple("menu.confirm.remove_group", "menu.confirm.remove", BridgeAction.ConfirmEntityRemoval)
        // Leaving a group is the only case here that maps to ConfirmLeaveGroup.
        BridgeOverlay.LEAVE_GROUP_CONFIRM ->
            Triple("menu.confirm.leave_group", "menu.confirm.leave", BridgeAction.ConfirmLeaveGroup)
        BridgeOverlay.REMOVE_CHANNEL_CONFIRM ->
            Triple("menu.confirm.remove_channel", "menu.confirm.remove", BridgeAction.ConfirmEntityRemoval)
        // Leaving a channel pairs the leave label with ConfirmEntityRemoval, not with
        // ConfirmLeaveGroup.
        BridgeOverlay.LEAVE_CHANNEL_CONFIRM ->
            Triple("menu.confirm.leave_channel", "menu.confirm.leave", BridgeAction.ConfirmEntityRemoval)
        BridgeOverlay.REMOVE_PARTICIPANT_CONFIRM ->
            Triple("menu.confirm.remove_participant", "menu.confirm.remove", BridgeAction.ConfirmRemoveParticipant)
        else -> null
    }

/**
 * Two-button confirmation overlay for entity removal.
 *
 * The user chooses Remove or Cancel; tapping the dimmed area outside the card
 * or the close mark also cancels.
 *
 * When [deliveryFailed] is true, a delivery-failure notice is shown above the buttons.
 */
@Composable
fun EntityRemovalConfirmOverlay(
    titleKey: String,
    confirmKey: String,
    deliveryFailed: Boolean = false,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Every string drawn below goes through t, apart from the close mark, because titleKey and
    // confirmKey arrive as keys and not as finished text.
    val t = rememberT()
    // The background comes before clickable, so the dim colour and the tap-to-cancel area both
    // cover the whole screen. Any tap the card does not consume falls through to onCancel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.36f))
            .clickable(onClick = onCancel)
            .testTag("entity_removal_confirm_overlay"),
        contentAlignment = Alignment.Center,
    ) {
        // The outer 24dp padding is applied before the card background, which leaves a dimmed
        // margin around the card. Taps in that margin still cancel.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .background(SolsalixColors.background, RoundedCornerShape(10.dp))
                .pointerInput(Unit) {
                    // The whole card, its 16dp padding included, consumes taps, since this
                    // modifier comes before that padding.
                    detectTapGestures(onTap = {})  // consume taps to prevent passthrough
                }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // With weight(1f) the title takes the width the close mark leaves, so a long title
                // wraps and the mark stays at the row's end.
                Text(
                    text = t(titleKey),
                    modifier = Modifier.weight(1f),
                    fontSize = SolsalixTypo.heading,
                    fontWeight = FontWeight.Bold,
                )
                // The close mark calls the same onCancel as the scrim and the Cancel button, so
                // all three ways of dismissing behave the same.
                Text(
                    text = "\u2715",
                    modifier = Modifier.clickable(onClick = onCancel),
                    color = SolsalixColors.textSecondary,
                    fontSize = 16.sp,
                )
            }
            // The notice is added only when the flag is set. spacedBy(12dp) then puts one more
            // 12dp gap between the title row and the buttons.
            if (deliveryFailed) {
                Text(
                    text = t("menu.confirm.delivery_failed"),
                    modifier = Modifier.testTag("delivery_failed_notice"),
                    color = SolsalixColors.danger,
                    fontSize = 12.sp,
                )
            }
            // Because the border and clickable come before padding(12dp), both the outline and the
            // tap target take in the padded area, not just the text. The danger colour is used for
            // the border and the text.
            Text(
                text = t(confirmKey),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, SolsalixColors.danger, RoundedCornerShape(8.dp))
                    .clickable(onClick = onConfirm)
                    .padding(12.dp)
                    .testTag("entity_removal_confirm_button"),
                color = SolsalixColors.danger,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Cancel uses the neutral border and primary text colour, so it looks different from
            // the destructive confirm button, and it only calls onCancel.
            Text(
                text = t("common.cancel"),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp))
                    .clickable(onClick = onCancel)
                    .padding(12.dp)
                    .testTag("entity_removal_cancel_button"),
                color = SolsalixColors.textPrimary,
                fontSize = 15.sp,
            )
        }
    }
}
