/*
 * Shows, inside a row, the string t returns for "common.cancel".
 */
package com.solsalix.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelLabel(t: (String) -> String) {
    Text(t("common.cancel"))
}
