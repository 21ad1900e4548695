package com.solsalix.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Контент кнопки Cancel.
 */
@Composable
internal fun CallOverlayCancelContent(t: (String) -> String): @Composable RowScope.() -> Unit = {
    Text(t("common.cancel"))
}
