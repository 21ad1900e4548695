package com.solsalix.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

internal class AttachmentRowShareLabel(
    private val label: (String) -> String
) {
    @Composable
    operator fun invoke() {
        // The text is looked up through label with the key "safe.share_out". The 20.sp line height
        // is fixed and does not follow SolsalixTypo.body.
        Text(
            text = label("safe.share_out"),
            color = SolsalixColors.textPrimary,
            fontSize = SolsalixTypo.body,
            lineHeight = 20.sp
        )
    }
}
