/*
 * Draws a localized back control: a 48dp clickable box announced with the common.back string, with
 * an arrow glyph centred in it.
 */
package com.solsalix.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

/** The "back" arrow of a screen header: a 48dp touch target tagged [testTag]. */
@Composable
fun BackArrow(onClick: () -> Unit, testTag: String, modifier: Modifier = Modifier) {
    val t = rememberT()
    // Size, click and semantics come before the caller's modifier, so an added size cannot shrink
    // the 48dp target and the click always stays; the test tag goes on last.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(onClick = onClick)
            .semantics { contentDescription = t("common.back") }
            .then(modifier)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "←", fontSize = SolsalixTypo.heading, color = SolsalixColors.textPrimary)
    }
}
