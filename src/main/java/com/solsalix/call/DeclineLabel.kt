/*
 * Shows, inside a row, the string t returns for "call.decline".
 */
package com.solsalix.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DeclineLabel(t: (String) -> String) {
    Text(t("call.decline"))
}
