/*
 * Builds the attachment dropdown rows in a fixed order: move to safe, share, save, then select
 * more. Each click handler writes false to the shared shareMenu state before invoking its
 * callback, and labels come through the translation function t.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

/**
 * Items of the expanded attachment dropdown menu. Every item closes the menu
 * before running its action; optional actions that are null get no row.
 */
@Composable
internal fun ColumnScope.AttachmentMenuContent(
    onToSafe: (() -> Unit)?,
    tag: String,
    onShare: (() -> Unit)?,
    onSave: () -> Unit,
    onVybratNeskolko: (() -> Unit)?,
    t: (String) -> String,
    shareMenu: MutableState<Boolean>,
) {
    if (onToSafe != null) {
        // The click wrapper is remembered keyed on onToSafe, so the same lambda is reused across
        // recompositions until a different callback arrives. Test tags append a suffix to the
        // caller's tag, so tag "a1" gives "a1_to_safe".
        DropdownMenuItem(
            text = { AttachmentRowSafeLabel(t)() },
            onClick = remember(onToSafe) { { shareMenu.value = false; onToSafe() } },
            modifier = Modifier.testTag("${tag}_to_safe"),
        )
    }
    if (onShare != null) {
        DropdownMenuItem(
            text = { AttachmentRowShareLabel(t)() },
            onClick = remember(onShare) { { shareMenu.value = false; onShare() } },
            modifier = Modifier.testTag("${tag}_share_out"),
        )
    }
    // Save has no null check, so this row appears in every menu.
    DropdownMenuItem(
        text = { Text(t("chat.attachment_save"), color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body, lineHeight = 20.sp) },
        onClick = remember(onSave) { { shareMenu.value = false; onSave() } },
        modifier = Modifier.testTag("${tag}_save"),
    )
    // Last row; its tag ends in _select_more while its label uses the safe.select key.
    if (onVybratNeskolko != null) {
        DropdownMenuItem(
            text = { Text(t("safe.select"), color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.body, lineHeight = 20.sp) },
            onClick = remember(onVybratNeskolko) { { shareMenu.value = false; onVybratNeskolko() } },
            modifier = Modifier.testTag("${tag}_select_more"),
        )
    }
}
