/*
 * Renders the translated copy-site label as Text within a RowScope.
 */
package com.solsalix.ui.overlays

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PurchasesCopyText(t: (String) -> String) =
    Text(t("purchases.copy_site"))
