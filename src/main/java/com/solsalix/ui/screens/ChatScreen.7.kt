package com.solsalix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

// Delete-confirmation dialog of the chat screen: a full-screen scrim that cancels on tap,
// with a centred card holding the confirmation text and the cancel and confirm actions.
@Composable
fun KartochkaUdaleniya(
    count: Int,
    otherName: String,
    mutual: Boolean,
    onCancel: () -> Unit,
    deleteAll: Boolean = false,
    onConfirm: () -> Unit,
) {
    val t = rememberT()
    // Tapping the translucent scrim cancels, the same as the cancel action; indication is null so
    // no ripple covers the whole screen.
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(
        interactionSource = remember { MutableInteractionSource() }, indication = null,
        onClick = onCancel,
    ), contentAlignment = Alignment.Center) {
        // The outer 24dp padding keeps the card off the screen edges; clipping before the
        // background rounds its corners, and the inner 20dp pads the content.
        Column(
            Modifier.padding(24.dp).clip(RoundedCornerShape(8.dp)).background(SolsalixColors.background)
                .padding(20.dp).testTag("chat_delete_confirm"),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // deleteAll wins over mutual, and then count is left out of the text; otherwise the
            // count is appended, so count 3 gives "… (3)".
            val text = when {
                deleteAll -> t("chat.delete_all_confirm")
                // Only this variant fills the {name} placeholder, with otherName.
                mutual -> t("chat.delete_selected_confirm_both").replace("{name}", otherName) + " (" + count + ")"
                else -> t("chat.delete_selected_confirm") + " (" + count + ")"
            }
            Text(text, color = SolsalixColors.textPrimary, style = SolsalixTypo.body)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Text(t("common.cancel"), color = SolsalixColors.textSecondary,
                    modifier = Modifier.clickable(onClick = onCancel).testTag("chat_delete_confirm_cancel"))
                // The confirm label follows deleteAll, in the danger colour.
                Text(t(if (deleteAll) "chat.delete_all_ok" else "chat.delete"), color = SolsalixColors.danger,
                    modifier = Modifier.clickable(onClick = onConfirm).testTag("chat_delete_confirm_ok"))
            }
        }
    }
}
