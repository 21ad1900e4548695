/*
 * Labels the purchases button through t: the open key once the door status is configured,
 * otherwise the set-PIN key.
 */
package com.solsalix.ui.overlays

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import uniffi.solsalix_ffi.PurchaseDoorStatus

@Composable
internal fun RowScope.PurchasesButtonText(t: (String) -> String, state: PurchaseDoorStatus) =
    Text(t(if (state.configured) "purchases.open" else "purchases.set_pin"))
