package com.solsalix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import uniffi.solsalix_ffi.BridgeCallLine
import uniffi.solsalix_ffi.BridgeCallOutcome

// Draws one call entry in the chat: its outcome label, its time range and a call icon.
@Composable
fun StrokaZvonka(
    index: Int,
    alignEnd: Boolean,
    zvonok: BridgeCallLine,
    tagPrefix: String,
    selected: Boolean = false,
    onClick: () -> Unit = {},
) {
    val t = rememberT()
    val stron = if (zvonok.outgoing) "\u2197" else "\u2199"
    // This when is an expression with no else, so it must cover every outcome to compile.
    val otvet = when (zvonok.outcome) {
        // Only a talked call is labelled by direction; the other outcomes share one label.
        BridgeCallOutcome.TALKED ->
            if (zvonok.outgoing) t("chat.call_outgoing") else t("chat.call_incoming")
        BridgeCallOutcome.MISSED -> t("chat.call_missed")
        BridgeCallOutcome.DECLINED -> t("chat.call_declined")
        BridgeCallOutcome.CANCELLED -> t("chat.call_cancelled")
    }
    // A talked call shows its talk range, any other call shows when it started
    val stroka2 = if (zvonok.outcome == BridgeCallOutcome.TALKED && zvonok.talkFromUnix_s > 0UL)
        "${vremyaSoobshcheniya(zvonok.talkFromUnix_s) ?: ""}\u2013${vremyaSoobshcheniya(zvonok.talkToUnix_s) ?: ""}"
    else
        vremyaSoobshcheniya(zvonok.startedAtUnix_s) ?: ""
    // Missed calls colour both text lines as danger, while the icon is danger for every outcome
    // except TALKED.
    val propushen = zvonok.outcome == BridgeCallOutcome.MISSED
    // The outer row spans the full width so alignEnd can push the bubble to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // clip comes before background and clickable so the fill and press ripple stay inside the
        // rounded corners. padding follows clickable, so the padded area also takes clicks. The
        // tag is unique per index, e.g. prefix "chat" and index 3 give "chat_call_3".
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp))
                .background(if (selected) SolsalixColors.selection else SolsalixColors.background)
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("${tagPrefix}_call_$index"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(otvet, color = if (propushen) SolsalixColors.danger else SolsalixColors.textPrimary, fontSize = 13.sp)
                Text("$stron $stroka2", color = if (propushen) SolsalixColors.danger else SolsalixColors.textSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp),
                tint = if (zvonok.outcome == BridgeCallOutcome.TALKED) SolsalixColors.success else SolsalixColors.danger,
            )
        }
    }
}
