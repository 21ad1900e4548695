/*
 * Draws a 24 dp checkbox for one document row, and a click on it adds or removes that row in the
 * shared selection list.
 */
package com.solsalix.safe

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uniffi.solsalix_ffi.SafeDocument

/** Selection checkbox for one document row; disabled while busy. */
@Composable
fun SafeCheckbox(
    checked: Boolean,
    row: SafeDocument,
    busy: MutableState<Boolean>,
    selected: MutableState<List<ByteArray>>,
) {
    val checkboxColors = safeCheckboxColors()
    Checkbox(
        checked = checked,
        onCheckedChange = { toggle(checked, row, selected) },
        modifier = Modifier
            .size(24.dp)
            .testTag("safe_select_item"),
        enabled = !busy.value,
        colors = checkboxColors,
    )
}
