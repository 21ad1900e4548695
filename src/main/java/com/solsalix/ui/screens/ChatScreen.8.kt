package com.solsalix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

/**
 * Меню таймера исчезновения — кнопка ⋮.
 */
@Composable
fun MenyuTriTochki(vanishSecs: UInt, onSetVanish: (UInt) -> Unit) {
    val t = rememberT()
    var otkryto by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier.size(48.dp).clickable { otkryto = true }.testTag("chat_menu"),
            contentAlignment = Alignment.Center,
        ) { Text("⋮", color = SolsalixColors.textPrimary, fontSize = 22.sp) }
        DropdownMenu(expanded = otkryto, onDismissRequest = { otkryto = false }) {
            // This header is plain text, not a menu item, so it cannot be clicked.
            Text(
                t("chat.vanish_title"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body, fontWeight = FontWeight.Bold,
            )
            // Options are in seconds, and 0 means no timer. Labels show whole minutes, so 600, 900
            // and 1800 become "10", "15" and "30". A vanishSecs value not in this list leaves
            // every option shown as unselected.
            listOf(0u, 600u, 900u, 1800u).forEach { sek ->
                val nadpis = if (sek == 0u) t("chat.vanish_off")
                             else t("chat.vanish_minutes").replace("{n}", (sek / 60u).toString())
                // Picking any option closes the menu. onSetVanish fires only when the value
                // changes, so choosing the current option sends nothing.
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val aktiv = sek == vanishSecs
                            Text(if (aktiv) "● " else "○ ", color = SolsalixColors.gold, fontSize = SolsalixTypo.body)
                            Text(nadpis, color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body)
                        }
                    },
                    onClick = {
                        otkryto = false
                        if (sek != vanishSecs) onSetVanish(sek)
                    },
                    modifier = Modifier.testTag("chat_vanish_${sek}"),
                )
            }
            Text(
                t("chat.vanish_hint"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).widthIn(max = 260.dp),
                color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption,
            )
        }
    }
}

/** Полоска «исчезать через…» / «без таймера». */
@Composable
fun StrokaIschezayushchih(index: Int, seconds: UInt, tagPrefix: String) {
    val t = rememberT()
    // Unsigned division rounds down to whole minutes, for example 90 seconds shows "1".
    Text(
        text = if (seconds == 0u) t("chat.vanish_notice_off")
               else t("chat.vanish_notice_on").replace("{n}", (seconds / 60u).toString()),
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("${tagPrefix}_vanish_$index"),
        color = SolsalixColors.textSecondary,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}
