/*
 * Supplies the plain tooltip content shown for the Safe folder icon inside SafeDocumentsHeader's
 * TooltipBox.
 */
package com.solsalix.safe

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

/** The tooltip for the folder icon. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TooltipScope.SafeDocumentsTooltip(t: (String) -> String) {
    // The text comes from the translation function t with the safe.documents_tooltip key, in
    // caption size.
    PlainTooltip {
        Text(t("safe.documents_tooltip"), fontSize = SolsalixTypo.caption, color = SolsalixColors.textPrimary)
    }
}
